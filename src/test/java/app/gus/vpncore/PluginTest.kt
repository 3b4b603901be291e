/* The engine channel's methods and event streams, called as Dart calls them. */
package app.gus.vpncore

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Looper
import app.gus.vpncore.PermissionRequests.NOTIFICATION_REQUEST
import app.gus.vpncore.PermissionRequests.VPN_REQUEST
import app.gus.vpncore.engine.Engine
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import unnamed.Messenger
import unnamed.di

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val host = Host()
    /**
     * The shadow of the main looper lets tests run queued work and move time forward by hand, as
     * the timeout and connectedSince tests do.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun close() = host.close()

    /**
     * Parses an answer whose value is a JSON string.
     */
    private fun json(method: String, arguments: Any?) = JSONObject(host.call(method, arguments).value as String)
    /**
     * Binds a free port and closes it, so connections to it are refused.
     */
    private fun freePort() = ServerSocket(0).run { close(); localPort }
    /**
     * A temporary file's file: URI stands in as a URL for fetch and subscription downloads.
     */
    private fun file(text: String) = File.createTempFile("vpn", ".txt").apply { writeText(text); deleteOnExit() }.toURI()

    @Test
    fun connectReachesConnected() {
        val states = mutableListOf<Any?>()
        val traffic = mutableListOf<LongArray>()
        host.messenger.listen("gus.vpn_core/state") { states += it }
        host.messenger.listen("gus.vpn_core/traffic") { traffic += it as LongArray }
        val answer = host.connect()
        // assertNull prints the answer's message as the failure text if there is an error code.
        assertNull(answer.message, answer.code)
        assertEquals(TunnelState.Connected, TunnelRegistry.state.value)
        // 4321 bytes appended to the interface read back as uplink, giving [4321, 0].
        ShadowVpnServiceBuilder.last!!.tun.appendBytes(ByteArray(4321))
        host.until { traffic.lastOrNull()?.toList() == listOf(4321L, 0L) }
        host.call("disconnect")
        host.pump()
        // Disconnecting may fall between two looper idles, and a StateFlow then skips it.
        assertEquals(listOf("disconnected", "connecting", "connected", "disconnected"), states - "disconnecting")
    }

    @Test
    fun versionAndParseLinks() {
        assertEquals(Engine.version(), host.call("version").value)
        val links = "vless://id@example.org:443#A%20B\nnoise"
        // The answers must equal Engine's own results. A text with one good link still parses,
        // while noise alone answers engineFailed.
        assertEquals(Engine.parseLinks(links), host.call("parseLinks", links).value)
        assertEquals("engineFailed", host.call("parseLinks", "noise").code)
    }

    @Test
    fun initializeMakesFoldersAndReportsWidgets() {
        val widgets = shadowOf(AppWidgetManager.getInstance(host.app))
        fun provider(pkg: String) = AppWidgetProviderInfo().apply { provider = ComponentName(pkg, "W") }
        // A provider from another package does not count, so the first initialize reports no
        // widgets.
        widgets.addInstalledProvider(provider("other.app"))
        val first = host.call("initialize").value as Map<*, *>
        assertTrue(File(first["logPath"] as String).parentFile!!.isDirectory)
        assertTrue(File(first["geoDir"] as String).isDirectory)
        assertEquals(listOf("disconnected", false, false), listOf(first["state"], first["widgets"], first["widgetPinning"]))
        val pin = mapOf("className" to "W")
        assertEquals(false, host.call("pinWidget", pin).value)
        // Pinning is reported and allowed only after the shadow supports pin requests and a
        // provider from this app is installed.
        widgets.setRequestPinAppWidgetSupported(true)
        widgets.addInstalledProvider(provider(host.app.packageName))
        val second = host.call("initialize").value as Map<*, *>
        assertEquals(listOf(true, true), listOf(second["widgets"], second["widgetPinning"]))
        assertEquals(true, host.call("pinWidget", pin).value)
    }

    @Test
    fun probeStreamsEachResultUnderItsId() {
        val events = mutableListOf<Any?>()
        host.messenger.listen("gus.vpn_core/probe") { events += it }
        // Builds a request that lists one loopback server per port, carrying the same id as the
        // outer map.
        fun probe(id: String, vararg ports: Int) = json("probe", mapOf("id" to id, "request" to
            ports.joinToString(",", """{"id":"$id","servers":[""", "]}") { """{"address":"127.0.0.1","port":$it}""" }))
        ServerSocket(0).use { open ->
            assertEquals(2, probe("p1", open.localPort, freePort()).getInt("tested"))
        }
        host.until { events.size == 2 }
        val first = events[0] as Map<*, *>
        // A reachable server has a delay of 0 or more, while a refused one comes back as -1 at
        // index 1.
        assertTrue(first["id"] == "p1" && first["index"] == 0 && first["delay"] as Int >= 0)
        assertEquals(mapOf("id" to "p1", "index" to 1, "delay" to -1), events[1])
        // Cancelling p2 before it runs makes that probe test nothing and send no events, so the
        // count stays at 2.
        host.call("cancelProbe", "p2")
        assertEquals(0, probe("p2", freePort()).getInt("tested"))
        host.pump()
        assertEquals(2, events.size)
    }

    @Test
    fun checkSubscriptionAnswersTheServiceStatus() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The path /no answers 403 with a refusal body, and any other path answers 200 with
        // expiresAtMs 5.
        server.createContext("/") { x ->
            val refused = x.requestURI.path == "/no"
            val body = (if (refused) """{"refusal":"banned"}""" else """{"expiresAtMs":5}""").toByteArray()
            x.sendResponseHeaders(if (refused) 403 else 200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            fun check(url: String) = json("checkSubscription", JSONObject().put("url", url).toString())
            assertEquals("banned", check("$base/no").getString("refusal"))
            assertEquals(5L, check("$base/yes").getLong("expiresAtMs"))
            // When nothing listens, the answer carries unreachable rather than an error code.
            assertTrue(check("http://127.0.0.1:${freePort()}/").getBoolean("unreachable"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun subscriptionSnapshotIsTheLastDownload() {
        val url = file("""{"servers":["vless://u@127.0.0.1:1#S"]}""").toString()
        host.connect(Host.session("subscription" to JSONObject().put("url", url).toString()))
        // The snapshot shows up some time after connect, so the test polls until it names this
        // URL.
        host.until { (host.call("subscriptionSnapshot").value as String?)?.let { JSONObject(it).getString("url") } == url }
        // servers in the snapshot is a count, 1 here for the single link in the file.
        assertEquals(1, json("subscriptionSnapshot", null).getInt("servers"))
    }

    @Test
    fun engineCallsFollowTheTunnel() {
        val fetch = JSONObject().put("url", file("hi").toString()).toString()
        // While disconnected, balancerTarget and connectedSince answer null and fetch answers
        // notConnected.
        assertNull(host.call("balancerTarget", "auto").value)
        assertEquals("notConnected", host.call("fetch", fetch).code)
        assertNull(host.call("connectedSince").value)
        // A disconnect with no tunnel running finishes with no value and no error, and it starts
        // no service.
        val stop = host.send("disconnect")
        looper.idle()
        assertTrue(stop.done && stop.code == null && stop.value == null)
        assertNull(shadowOf(host.app).peekNextStartedService())
        host.connect()
        assertEquals("proxy-b", host.call("balancerTarget", "auto").value)
        assertEquals("""{"status":200,"body":"hi"}""", host.call("fetch", fetch).value)
        // After one minute of looper time, connectedSince is on the wall clock. If now is
        // 1,000,000 ms, about 940,000 is expected, within 2,000 ms.
        looper.idleFor(Duration.ofMinutes(1))
        val since = host.call("connectedSince").value as Long
        assertEquals(System.currentTimeMillis() - 60_000.0, since.toDouble(), 2_000.0)
    }

    @Test
    fun connectAsksConsentThroughTheActivity() {
        val activity = shadowOf(host.activity)
        host.call("initialize")
        // initialize has been called, so the consent request can go through the activity.
        val answer = host.send("connect", Host.session())
        host.until { activity.peekNextStartedActivityForResult() != null }
        val asked = activity.nextStartedActivityForResult
        assertEquals(VPN_REQUEST, asked.requestCode)
        // The request code is VPN_REQUEST, and the intent matches the one VpnService.prepare
        // gives.
        assertTrue(asked.intent.filterEquals(VpnService.prepare(host.app)))
        ShadowVpnService.setPrepareResult(null)
        host.activityBinding.onActivityResult(VPN_REQUEST, Activity.RESULT_OK, null)
        host.until { activity.lastRequestedPermission != null }
        assertEquals(NOTIFICATION_REQUEST, activity.lastRequestedPermission.requestCode)
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        // Denying notifications does not stop the connect, which still reaches Connected.
        host.activityBinding.onRequestPermissionsResult(NOTIFICATION_REQUEST, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        host.until { answer.done }
        assertNull(answer.message, answer.code)
        assertEquals(TunnelState.Connected, TunnelRegistry.state.value)
    }

    @Test
    fun connectWithoutConsentIsDenied() {
        val activity = shadowOf(host.activity)
        val refused = host.send("connect", Host.session())
        host.until { activity.nextStartedActivityForResult != null }
        // A result under another request code is not handled and leaves the connect pending.
        assertFalse(host.activityBinding.onActivityResult(NOTIFICATION_REQUEST, Activity.RESULT_OK, null))
        host.pump()
        assertFalse(refused.done)
        host.activityBinding.onActivityResult(VPN_REQUEST, Activity.RESULT_CANCELED, null)
        host.until { refused.done }
        val dropped = host.send("connect", Host.session())
        host.until { activity.nextStartedActivityForResult != null }
        // Detaching the activity while consent is pending ends that connect with permissionDenied.
        // The third connect, made with no activity, is denied at once.
        host.plugin.onDetachedFromActivity()
        host.until { dropped.done }
        val codes = listOf(refused.code, dropped.code, host.call("connect", Host.session()).code)
        assertEquals(List(3) { "permissionDenied" }, codes)
        assertNull(host.service)
        assertEquals(TunnelState.Disconnected, TunnelRegistry.state.value)
    }

    @Test
    fun connectTimesOutWhenTheServiceNeverAnswers() {
        // With consent given up front, connect goes straight to starting the service, which is
        // what the wait below looks for.
        host.grant()
        host.call("initialize")
        val answer = host.send("connect", Host.session())
        val services = shadowOf(host.app)
        host.until(step = { looper.idle() }) { services.peekNextStartedService() != null }
        // Nothing answers after 29 seconds, but after 31 the answer is timeout.
        looper.idleFor(Duration.ofSeconds(29))
        assertFalse(answer.done)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("timeout", answer.code)
        // The first started service is the start itself, and the second is the disconnect the
        // timeout sends.
        services.nextStartedService
        assertTrue(services.nextStartedService.filterEquals(TunnelService.disconnectIntent(host.app)))
        // TunnelRegistry is a single shared object, so the session the service never took is
        // removed and the state reset before the next test.
        TunnelRegistry.take()
        TunnelRegistry.update(TunnelState.Disconnected)
    }

    @Test
    fun switchServersSwapsTheLiveConfig() {
        host.connect()
        val builder = ShadowVpnServiceBuilder.last
        val next = """{"outbounds":[{"tag":"proxy-c"}],"routing":{"balancers":[{"tag":"auto","selector":["proxy-c"]}]}}"""
        fun switch(vararg extra: Pair<String, Any?>) =
            host.call("switchServers", Host.session("config" to next, "routeLabel" to "Route B", *extra)).value
        // Changing the DNS servers cannot be swapped in place, so it answers false. The same
        // session with only a new config answers true.
        assertEquals(false, switch("dnsServers" to listOf("8.8.8.8")))
        assertEquals(true, switch())
        assertEquals("proxy-c", host.call("balancerTarget", "auto").value)
        // The same builder means no new VPN interface was built for the swap.
        assertSame(builder, ShadowVpnServiceBuilder.last)
        val widget = host.app.getSharedPreferences(VpnTunnel.PREFERENCES, 0)
        // The route label from the switch is kept in the widget preferences.
        assertEquals("Route B", widget.getString(VpnTunnel.KEY_ROUTE_LABEL, null))
        host.call("disconnect")
        // Once disconnected, there is no live config to swap.
        assertEquals(false, switch())
    }

    @Test
    fun unknownMethodAndDetachedPlugin() {
        assertTrue(host.call("nope").notImplemented)
        // After detaching from the engine, any call answers with the error code "unknown".
        host.plugin.onDetachedFromEngine(host.binding)
        val late = Messenger.Answer()
        host.plugin.onMethodCall(di("version", null), late)
        assertEquals("unknown", late.code)
    }
}
