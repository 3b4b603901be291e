/*
 * Turns two system prompts into suspending calls. A request stores a new o3 in its field, launches
 * the prompt and awaits that o3. The matching activity callback checks the request code, passes
 * the result to the stored o3 through I, and clears the field. At most one request of each kind is
 * tracked, and starting another hands the previous one false (VPN) or Unit (notifications) first.
 * dispose also hands any still-pending request those same values.
 */
package app.gus.vpncore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import unnamed.d9;
import unnamed.ke;
import unnamed.ll;
import unnamed.n0;
import unnamed.n3;
import unnamed.nl;
import unnamed.o0;
import unnamed.o3;
import unnamed.w0;

/**
 * Runs the VPN consent and notification permission prompts through the
 * bound activity and completes the pending deferred with each result.
 * The notification permission is only requested on Android 13 and later.
 */
public final class PermissionRequests implements ll, nl {

    private final o0 binding;
    private n3 vpnRequest;
    private n3 notificationRequest;

    /**
     * The two request codes differ, so each callback recognises only its own prompt.
     */
    public static final int VPN_REQUEST = 31745;

    public static final int NOTIFICATION_REQUEST = 31746;

    public PermissionRequests(o0 binding) {
        // The binding is cast to d9 for registration. dispose later removes this object from that
        // binding's c and b collections.
        this.binding = binding;
        d9 activityBinding = (d9) binding;
        activityBinding.a(this);
        activityBinding.b.add(this);
    }

    private Activity getActivity() {
        return ((d9) binding).a;
    }

    public void dispose() {
        ((d9) binding).c.remove(this);
        ((d9) binding).b.remove(this);
        n3 pending = this.vpnRequest;
        if (pending != null)  ((o3) pending).I(false);
        n3 pendingNotification = this.notificationRequest;
        if (pendingNotification != null)  ((o3) pendingNotification).I(Unit.INSTANCE);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false and leave the pending VPN request untouched.
        if (requestCode != VPN_REQUEST) return false;
        n3 pending = this.vpnRequest;
        // Only RESULT_OK counts as consent. A cancel or any other result yields false.
        if (pending != null)  ((o3) pending).I(resultCode == Activity.RESULT_OK);
        this.vpnRequest = null;
        return true;
    }

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode != NOTIFICATION_REQUEST) return false;
        n3 pending = this.notificationRequest;
        // grantResults is never read, so the caller receives Unit whether the permission was
        // granted or denied.
        if (pending != null)  ((o3) pending).I(Unit.INSTANCE);
        this.notificationRequest = null;
        return true;
    }

    public Object requestNotifications(Continuation<? super Unit> continuation) throws Throwable {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions return
        // at once.
        if (Build.VERSION.SDK_INT < 33) return Unit.INSTANCE;
        if (w0.a(getActivity()) == PackageManager.PERMISSION_GRANTED) return Unit.INSTANCE;

        n3 pending = this.notificationRequest;
        if (pending != null)  ((o3) pending).I(Unit.INSTANCE);
        o3 deferred = new o3(true);
        deferred.F(null);
        // The o3 is stored before the prompt is launched, so that the result callback can find it.
        this.notificationRequest = deferred;
        n0.k(getActivity(),
                new String[]{ Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_REQUEST);
        Object obj = deferred.V(continuation);
        // The suspension marker is returned so that the caller resumes later. An immediate value
        // is discarded and Unit is returned.
        if (obj == ke.getCOROUTINE_SUSPENDED()) return obj;
        return Unit.INSTANCE;
    }

    /**
     * Resolves to true when VPN consent is granted: a `null` intent from
     * `VpnService.prepare` means it already is; otherwise the activity
     * prompts and the result is deferred.
     */
    public Object requestVpn(Continuation<? super Boolean> continuation) throws Throwable {
        Intent intent = VpnService.prepare(getActivity());
        if (intent == null) return true;
        n3 pending = this.vpnRequest;
        if (pending != null)  ((o3) pending).I(false);
        o3 deferred = new o3(true);
        deferred.F(null);
        this.vpnRequest = deferred;
        getActivity().startActivityForResult(intent, VPN_REQUEST);
        // The awaited Boolean, or the suspension marker, is returned unchanged.
        return deferred.V(continuation);
    }

}
