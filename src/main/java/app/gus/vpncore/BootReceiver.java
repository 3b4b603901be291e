/*
 * Restarts the tunnel from a broadcast only when every guard passes, in this order: the action
 * check, a Disconnected state in TunnelRegistry, a saved session from SessionStore, and a null
 * consent intent from VpnService.prepare.
 */
package app.gus.vpncore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reconnects after boot or a package update when the tunnel is down,
 * a saved session exists and VPN consent is still granted.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED") &&
                !Intrinsics.areEqual(action, "android.intent.action.MY_PACKAGE_REPLACED")) {
            return;
        }

        // Any other tunnel state returns early, so a tunnel that is already up or changing is
        // never started a second time.
        if (TunnelRegistry.INSTANCE.getState().getValue() != TunnelState.Disconnected) {
            return;
        }
        if (new SessionStore(context).load() == null) {
            return;
        }
        if (VpnService.prepare(context) != null) {
            return; // consent not granted
        }

        TunnelService.Companion.start(context);
    }
}
