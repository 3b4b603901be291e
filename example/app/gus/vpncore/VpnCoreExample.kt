/*
 * The start: does a Flutter host's part for the plugin under Robolectric and prints the
 * conversation, each call as Dart would send it with its answer, and each streamed value.
 * Run with `mvn -B -q -Pexample test`.
 */
package app.gus.vpncore

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import unnamed.Messenger

/**
 * Runs under Robolectric so the Android framework classes work in a plain JVM; the single test
 * asserts nothing and only prints the exchange.
 */
@RunWith(RobolectricTestRunner::class)
class VpnCoreExample {
    private val host = Host()

    /**
     * Sends one call on the given channel, the engine channel unless told otherwise, prints it,
     * and hands the answer back unchanged through also.
     */
    private fun say(method: String, arguments: Any? = null, channel: String = Host.ENGINE): Messenger.Answer =
        host.call(method, arguments, channel).also { show(method, arguments, it) }

    /**
     * The order of the checks matters: a not-implemented answer is reported first, then an error
     * code, and only after those is a value printed.
     */
    private fun show(method: String, arguments: Any?, answer: Messenger.Answer) {
        println("-> $method ${arguments ?: ""}")
        println(
            when {
                answer.notImplemented -> "<- not implemented"
                answer.code != null -> "<- error ${answer.code}: ${answer.message}"
                // Byte arrays such as the PNG from the icon call are printed by their length, not
                // by their contents.
                answer.value is ByteArray -> "<- ${(answer.value as ByteArray).size} bytes"
                else -> "<- ${answer.value}"
            },
        )
    }

    @Test
    fun run() {
        // The three stream listeners are set up before any call, so state changes, traffic counts
        // and probe results from later calls print in between. A LongArray is turned into a list,
        // because its own toString shows no counts.
        for (channel in listOf("state", "traffic", "probe")) {
            host.messenger.listen("gus.vpn_core/$channel") {
                println("   [$channel] ${if (it is LongArray) it.toList() else it}")
            }
        }
        // a subscription service on this machine, and one server that answers probes
        val open = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        // Binds a free port and closes it at once, so nothing listens there and the Away server's
        // probe fails; the open socket above stays bound until the finally block.
        val closed = ServerSocket(0).apply { close() }.localPort
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The subscription body lists both servers with a 3600-second interval and an expiry 30
        // days ahead: 30 × 86,400,000 ms = 2,592,000,000 ms after now.
        http.createContext("/sub") { exchange ->
            val body = """{"servers":["vless://id@127.0.0.1:${open.localPort}#Home","trojan://pw@127.0.0.1:$closed#Away"],""" +
                """"intervalSeconds":3600,"expiresAtMs":${System.currentTimeMillis() + 30L * 86_400_000}}"""
            // body.length serves as the byte count only because every character in the body is
            // ASCII.
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        // Port 0 let the system choose a free port, so the real one is read back from the running
        // server.
        val base = "http://127.0.0.1:${http.address.port}"
        try {
            say("version")
            say("initialize")
            say("parseLinks", "vless://id@127.0.0.1:${open.localPort}#Home\ntrojan://pw@127.0.0.1:$closed#Away")
            val servers = """[{"address":"127.0.0.1","port":${open.localPort}},{"address":"127.0.0.1","port":$closed}]"""
            // The request string repeats the id from the outer map. Per-server results come on the
            // probe stream, and pump lets them print before the next call.
            say("probe", mapOf("id" to "p1", "request" to """{"id":"p1","servers":$servers,"timeoutMs":1000}"""))
            host.pump()
            val spec = """{"url":"$base/sub"}"""
            say("checkSubscription", spec)
            // Host.session fills in the remaining session fields. The subscription spec is the
            // same one checked just above.
            val session = Host.session(
                "excludedApps" to listOf("org.example.mail"), "subscription" to spec, "notificationTitle" to "Example VPN",
            )
            connect(session)
            // The bytes are appended to the interface of the last VPN builder. As in PluginTest,
            // they are expected to show up as uplink on the traffic stream.
            ShadowVpnServiceBuilder.last.tun.appendBytes(ByteArray(1500))
            say("connectedSince")
            say("balancerTarget", "auto")
            say("fetch", """{"url":"$base/sub","headers":{}}""")
            // The map plus operator replaces config and routeLabel while keeping the rest of the
            // session. The next balancerTarget call shows the choice under the new config.
            say("switchServers", session + mapOf("config" to Host.CONFIG.replace("proxy-a", "proxy-b1"), "routeLabel" to "Route B"))
            say("balancerTarget", "auto")
            // The subscription is downloaded in the background after connect, so the snapshot is
            // polled until it exists before it is printed.
            host.until { host.call("subscriptionSnapshot").value != null }
            say("subscriptionSnapshot")
            say("disconnect")
            // The pump lets the final state change reach the state listener before the apps calls
            // begin.
            host.pump()
            install("org.example.mail", "Mail")
            install("org.example.browser", "browser")
            say("list", null, APPS)
            // The icon comes back as PNG bytes, so show prints only their length.
            say("icon", mapOf("packageName" to "org.example.mail", "size" to 48), APPS)
        } finally {
            host.close()
            http.stop(0)
            open.close()
        }
    }

    /** Connect, with the VPN consent and the notification permission given as the user would. */
    private fun connect(session: Map<String, Any?>) {
        // send returns an answer that stays pending while the consent and permission steps below
        // run.
        val answer = host.send("connect", session)
        val activity = shadowOf(host.activity)
        // The connect flow first starts the system's VPN consent activity for a result, so the
        // code waits for that before answering it.
        host.until { activity.nextStartedActivityForResult != null }
        println("   (the system asks for VPN consent; the user agrees)")
        // Once prepare returns null, the VPN counts as consented for the rest of the flow.
        ShadowVpnService.setPrepareResult(null)
        host.activityBinding.onActivityResult(PermissionRequests.VPN_REQUEST, Activity.RESULT_OK, null)
        host.until { activity.lastRequestedPermission != null }
        println("   (the system asks to allow notifications; the user agrees)")
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The grant is made in the shadow first, then reported with result 0, which is
        // PackageManager.PERMISSION_GRANTED.
        host.activityBinding.onRequestPermissionsResult(PermissionRequests.NOTIFICATION_REQUEST, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        host.until { answer.done }
        show("connect", session, answer)
    }

    /**
     * The app requests INTERNET with the grant flag set. AppsTest shows that apps without that
     * grant are left out of the list.
     */
    private fun install(name: String, label: String) {
        val info = PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        shadowOf(host.app.packageManager).installPackage(info)
        // A plain colour drawable gives the icon call something to render.
        shadowOf(host.app.packageManager).setApplicationIcon(name, ColorDrawable(Color.rgb(40, 90, 200)))
    }

    private companion object {
        const val APPS = "gus.vpn_core/apps"
    }
}
