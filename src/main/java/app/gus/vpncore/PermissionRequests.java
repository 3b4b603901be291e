/*
 * Turns two system prompts into suspending calls. A request stores a new CompletableDeferred in its
 * field, launches the prompt and awaits it. The matching activity callback checks the request code,
 * completes the stored deferred with the result, and clears the field. At most one request of each
 * kind is tracked, and starting another hands the previous one false (VPN) or Unit (notifications)
 * first. dispose also hands any still-pending request those same values.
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
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

import unnamed.d9;
import unnamed.ll;
import unnamed.n0;
import unnamed.nl;
import unnamed.o0;
import unnamed.w0;

/**
 * Runs the VPN consent and notification permission prompts through the
 * bound activity and completes the pending deferred with each result.
 * The notification permission is only requested on Android 13 and later.
 */
public final class PermissionRequests implements ll, nl {

    private final o0 binding;
    private CompletableDeferred<Boolean> vpnRequest;
    private CompletableDeferred<Unit> notificationRequest;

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
        if (vpnRequest != null) vpnRequest.complete(false);
        if (notificationRequest != null) notificationRequest.complete(Unit.INSTANCE);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false and leave the pending VPN request untouched.
        if (requestCode != VPN_REQUEST) return false;
        // Only RESULT_OK counts as consent. A cancel or any other result yields false.
        if (vpnRequest != null) vpnRequest.complete(resultCode == Activity.RESULT_OK);
        this.vpnRequest = null;
        return true;
    }

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode != NOTIFICATION_REQUEST) return false;
        // grantResults is never read, so the caller receives Unit whether the permission was
        // granted or denied.
        if (notificationRequest != null) notificationRequest.complete(Unit.INSTANCE);
        this.notificationRequest = null;
        return true;
    }

    public Object requestNotifications(Continuation<? super Unit> continuation) throws Throwable {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions return
        // at once.
        if (Build.VERSION.SDK_INT < 33) return Unit.INSTANCE;
        if (w0.a(getActivity()) == PackageManager.PERMISSION_GRANTED) return Unit.INSTANCE;

        if (notificationRequest != null) notificationRequest.complete(Unit.INSTANCE);
        CompletableDeferred<Unit> deferred = CompletableDeferredKt.CompletableDeferred(null);
        // The deferred is stored before the prompt is launched, so that the result callback can find
        // it.
        this.notificationRequest = deferred;
        n0.k(getActivity(),
                new String[]{ Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_REQUEST);
        Object obj = deferred.await(continuation);
        // The suspension marker is returned so that the caller resumes later. An immediate value
        // is discarded and Unit is returned.
        if (obj == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return obj;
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
        if (vpnRequest != null) vpnRequest.complete(false);
        CompletableDeferred<Boolean> deferred = CompletableDeferredKt.CompletableDeferred(null);
        this.vpnRequest = deferred;
        getActivity().startActivityForResult(intent, VPN_REQUEST);
        // The awaited Boolean, or the suspension marker, is returned unchanged.
        return deferred.await(continuation);
    }

}
