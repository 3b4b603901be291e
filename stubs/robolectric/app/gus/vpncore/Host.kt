/*
 * Stand-in for the Flutter app that loads the plugin and for the Android system around it, under
 * Robolectric, shared by the example and the tests: it plays Dart's part through the stand-in
 * messenger with an activity binding, and the system's part by handing started-service intents to
 * TunnelService, idling the main looper while it waits.
 */
package app.gus.vpncore

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.gus.vpncore.engine.Engine
import app.gus.vpncore.tunnel.PacketForwarder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import unnamed.Messenger
import unnamed.aa
import unnamed.d9

internal class Host {
    val app = RuntimeEnvironment.getApplication()
    val messenger = Messenger()
    val plugin = VpnCorePlugin()
    val binding = aa(app, messenger)
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = d9(activity)
    var service: ServiceController<TunnelService>? = null
    private var startId = 0

    init {
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(activityBinding)
    }

    /** VPN consent and the notification permission, as a user who said yes before. */
    fun grant() {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun send(method: String, arguments: Any? = null, channel: String = ENGINE): Messenger.Answer =
        messenger.send(channel, method, arguments)

    fun call(method: String, arguments: Any? = null, channel: String = ENGINE): Messenger.Answer =
        send(method, arguments, channel).also { answer -> until { answer.done } }

    fun connect(session: Map<String, Any?> = session()): Messenger.Answer {
        grant()
        call("initialize")
        return call("connect", session)
    }

    /**
     * Waits in real time, running [step] between checks: by default idling the main looper and
     * handing started services their intents.
     */
    fun until(timeoutMs: Long = 20_000, step: () -> Unit = ::pump, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
            Thread.sleep(5)
        }
    }

    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) deliver(shadowOf(app).nextStartedService ?: return)
    }

    fun deliver(intent: Intent) {
        val controller = service ?: Robolectric.buildService(TunnelService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** Stops whatever runs, so the next test starts from Disconnected. */
    fun close() {
        if (service != null && TunnelRegistry.state.value != TunnelState.Disconnected) {
            deliver(TunnelService.disconnectIntent(app))
            until { TunnelRegistry.state.value == TunnelState.Disconnected }
        }
        service?.destroy()
        plugin.onDetachedFromEngine(binding)
        Engine.stop()
        PacketForwarder.stop()
    }

    companion object {
        const val ENGINE = "gus.vpn_core/engine"
        const val CONFIG = """{"outbounds":[{"tag":"proxy-a"},{"tag":"proxy-b"}],""" +
            """"routing":{"balancers":[{"tag":"auto","selector":["proxy-b"]}]}}"""

        fun session(vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf(
            "config" to CONFIG, "socksPort" to 10808, "socksUser" to "u", "socksPassword" to "p",
            "dnsServers" to listOf("1.1.1.1"), "excludedApps" to listOf<String>(), "routeLabel" to "Route A",
        ) + extra
    }
}
