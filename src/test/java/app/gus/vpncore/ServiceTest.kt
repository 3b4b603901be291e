/* TunnelService, BootReceiver and SessionStore through intents, broadcasts and the plugin. */
package app.gus.vpncore

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.text.format.Formatter
import app.gus.vpncore.TunnelState.Connected
import app.gus.vpncore.TunnelState.Connecting
import app.gus.vpncore.TunnelState.Disconnected
import app.gus.vpncore.engine.Engine
import app.gus.vpncore.tunnel.PacketForwarder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/**
 * Robolectric supplies shadowed Android classes, so stopSelf, started services, posted
 * notifications and installed packages are read back from its shadows.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val host = Host()
    private val app = host.app
    /**
     * A getter, so each read builds a new intent; it carries no action or extras.
     */
    private val plain get() = Intent(app, TunnelService::class.java)
    /**
     * Every argument is non-null, so a save and load covers each optional field; the store test's
     * copy nulls four of them for the empty case.
     */
    private val session = TunnelSession(Host.CONFIG, "/a", 10808, "u", "p", listOf("1.1.1.1"), listOf("x"), 60, "T", "{}", "R")

    @After
    fun close() = host.close()

    private fun store() = SessionStore(app)
    private fun await(state: TunnelState) = host.until { TunnelRegistry.state.value == state }
    /**
     * The !! makes a missing service instance throw instead of reading a stale flag.
     */
    private fun stoppedBySelf() = shadowOf(host.service!!.get()).isStoppedBySelf
    /**
     * Gives null when nothing was posted under this id, which the refusal wait relies on.
     */
    private fun notice(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    /**
     * A missing extra becomes the text "null" rather than an exception, since toString on a null
     * value yields that string in Kotlin.
     */
    private fun Notification.text(key: String = Notification.EXTRA_TEXT) = extras.getCharSequence(key).toString()
    /**
     * VpnService.prepare returns null once the user has consented and an intent to ask otherwise,
     * so null means granted.
     */
    private fun consent(granted: Boolean) = ShadowVpnService.setPrepareResult(if (granted) null else Intent())

    /**
     * Destroys and forgets the instance, so later steps cannot lean on anything it held.
     */
    private fun restart() {
        host.service?.destroy()
        host.service = null
    }

    /**
     * The receiver is called directly; the result is the next service start the app recorded, or
     * null when none is queued.
     */
    private fun boot(action: String): Intent? {
        BootReceiver().onReceive(app, Intent(action))
        return shadowOf(app).peekNextStartedService()
    }

    /** A recovery with no pause can pass Connecting between two looks; its new link shows it then. */
    private fun lose(): Long {
        // Kept so a rebuilt link is noticed by identity even when Connecting was missed.
        val link = ShadowVpnServiceBuilder.last
        PacketForwarder.stop()
        host.until { TunnelRegistry.state.value == Connecting || ShadowVpnServiceBuilder.last !== link }
        // The moment the loss was seen, which recoveredIn measures from.
        return System.currentTimeMillis()
    }

    private fun recoveredIn(since: Long): Long = await(Connected).let { System.currentTimeMillis() - since }

    @Test
    fun bootReceiverRestartsTheSavedSessionOnlyWhenAllowed() {
        host.connect()
        // While the tunnel is up, a boot broadcast must start nothing.
        assertNull(boot(BOOT))
        restart()
        // A screen-on broadcast starts nothing.
        assertNull(boot("android.intent.action.SCREEN_ON"))
        consent(false)
        assertNull(boot(BOOT))
        consent(true)
        // With consent, the package-replaced action starts the service and the tunnel must come
        // up.
        assertNotNull(boot("android.intent.action.MY_PACKAGE_REPLACED"))
        await(Connected)
        host.call("disconnect")
        // After an explicit disconnect there is nothing to restart.
        assertNull(boot(BOOT))
    }

    @Test
    fun startPathsFollowTheStoreAndConsent() {
        host.connect()
        host.deliver(TunnelService.disconnectIntent(app))
        await(Disconnected)
        assertNull(store().load())
        restart()
        host.deliver(plain)
        // A bare intent on a fresh instance with nothing stored makes the service stop itself.
        assertTrue(stoppedBySelf())
        host.deliver(TunnelService.startLastIntent(app))
        // load() is empty after the disconnect, yet startLastIntent must bring a session back, as
        // loadLast keeps one.
        host.until { store().load() != null }
        // A revoke must end the tunnel, empty the store and stop the engine.
        host.service!!.get().onRevoke()
        await(Disconnected)
        assertNull(store().load())
        assertFalse(Engine.running())
        consent(false)
        restart()
        host.deliver(TunnelService.startLastIntent(app))
        assertTrue(stoppedBySelf())
        consent(true)
        // Unlike a disconnect, clear() leaves startLastIntent nothing to use.
        store().clear()
        restart()
        host.deliver(TunnelService.startLastIntent(app))
        assertTrue(stoppedBySelf())
    }

    @Test
    fun aConnectRightAfterAStopOutlivesTheOldServicesDestroy() {
        host.connect()
        host.call("disconnect")
        // The answer is awaited only later, so the connect is still open when the old instance is
        // destroyed.
        val answer = host.send("connect", Host.session())
        // Idling the main looper on each poll lets the connect reach the registry as pending.
        host.until(step = { shadowOf(Looper.getMainLooper()).idle() }) { TunnelRegistry.hasPending() }
        restart()
        host.until { answer.done }
        // The error code is the assertion message, so a failure shows which error came back.
        assertNull(answer.message, answer.code)
        assertEquals(Connected, TunnelRegistry.state.value)
    }

    @Test
    fun lossRecoveryBacksOffResetsAndYieldsToAStop() {
        host.connect()
        assertTrue(recoveredIn(lose()) < 1900)
        lose()
        val built = ShadowVpnServiceBuilder.last
        host.deliver(TunnelService.disconnectIntent(app))
        await(Disconnected)
        // Gives any retry scheduled before the stop time to fire; the checks below require that
        // none did: same state, no new builder.
        Thread.sleep(2500)
        host.pump()
        assertEquals(Disconnected, TunnelRegistry.state.value)
        assertSame(built, ShadowVpnServiceBuilder.last)
        host.deliver(TunnelService.startLastIntent(app))
        await(Connected)
        // After a fresh start the backoff begins again: the first loss recovers within 4000 ms,
        // the second waits at least 1900 ms.
        assertTrue(recoveredIn(lose()) < 4000)
        assertTrue(recoveredIn(lose()) >= 1900)
    }

    @Test
    fun sessionLimitEndsTheTunnelAndIsNotRecovered() {
        host.connect()
        // Connecting over a live tunnel with a 1 s limit, which the store must not keep.
        host.connect(Host.session("sessionLimitSeconds" to 1))
        assertNull(store().loadLast()?.sessionLimitSeconds)
        await(Disconnected)
        // Reaching the limit empties even loadLast.
        assertNull(store().loadLast())
        host.connect(Host.session("sessionLimitSeconds" to 60))
        // A loss under a limited session ends with EngineFailed instead of a recovery.
        PacketForwarder.stop()
        await(Disconnected)
        assertEquals(TunnelError.EngineFailed, TunnelRegistry.lastFailure?.error)
    }

    @Test
    fun subscriptionRenewsThenARefusalEndsTheTunnel() {
        val feed = File.createTempFile("feed", ".json").apply { deleteOnExit() }
        feed.writeText("""{"servers":["vless://k@127.0.0.1:1#s1"],"intervalSeconds":1,"release":{"key":"r1","version":"2.0"}}""")
        // The refusals map gives the notice for the code banned, and {version} in the release
        // title is filled from the feed.
        val spec = JSONObject().put("url", feed.toURI().toString())
            .put("refusals", JSONObject("""{"notices":{"banned":{"title":"Banned","text":"Plan ended"}}}"""))
            .put("release", JSONObject("""{"title":"Update {version}","text":"New"}"""))
        host.connect(Host.session("subscription" to spec.toString()))
        // fetchedAtMs appears in the stored subscription once a refresh is written back.
        host.until { store().loadLast()?.subscription?.contains("fetchedAtMs") == true }
        assertTrue(store().loadLast()!!.config.contains("s1"))
        assertEquals("Update 2.0", notice(ReleaseNotifier.NOTIFICATION_ID).text(Notification.EXTRA_TITLE))
        assertEquals("r1", app.getSharedPreferences(ReleaseNotifier.PREFERENCES, 0).getString(ReleaseNotifier.KEY_TOLD, null))
        // Engine.refreshSubscription makes the running config outbounds only, with no routing
        // balancers, so no auto target exists.
        assertNull(Engine.balancerTarget("auto"))
        // With the 1 s interval, the next refresh reads this refusal.
        feed.writeText("""{"refusal":"banned"}""")
        host.until { notice(RefusalNotifier.NOTIFICATION_ID) != null }
        assertEquals(Disconnected, TunnelRegistry.state.value)
        assertNull(store().load())
        assertEquals("Banned", notice(RefusalNotifier.NOTIFICATION_ID).text(Notification.EXTRA_TITLE))
    }

    @Test
    fun foregroundNotificationShowsStateAndRatesAndDisconnects() {
        host.connect(Host.session("notificationTitle" to "Gus"))
        val id = shadowOf(host.service!!.get()).lastForegroundNotificationId
        host.until { notice(id).text().startsWith(app.getString(R.string.vpn_core_connected)) }
        assertEquals("Gus", notice(id).text(Notification.EXTRA_TITLE))
        // Bytes written into the builder's tun file become traffic for the rate line.
        ShadowVpnServiceBuilder.last.tun.appendBytes(ByteArray(4096))
        // The zero upload rate, formatted as the notification is expected to show it.
        val idle = "↑ ${Formatter.formatShortFileSize(app, 0)}/s"
        host.until { notice(id).text().let { it.contains("/s") && !it.contains(idle) } }
        // single() fails unless there is exactly one action; its saved intent is delivered as if
        // tapped.
        host.deliver(shadowOf(notice(id).actions.single().actionIntent).savedIntent)
        await(Disconnected)
        assertNull(store().load())
    }

    @Test
    fun switchComparesExcludedAppsAsASetAndSubscriptionsByUrl() {
        val other = "com.other.app"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = other
            applicationInfo = ApplicationInfo().apply { packageName = other }
        })
        val sub = """{"url":"file:///none/a.json"}"""
        host.connect(Host.session("excludedApps" to listOf("com.missing", other), "subscription" to sub))
        // com.missing is not installed and is dropped; the other package stays and the app's own
        // package is added last.
        assertEquals(listOf(other, app.packageName), ShadowVpnServiceBuilder.last.disallowedApps)
        val reordered = Host.session("excludedApps" to listOf(other, "com.missing"), "subscription" to """{"url":"file:///none/a.json","headers":{}}""")
        // Same apps in another order and the same url with added headers: the answer is true.
        assertEquals(true, host.call("switchServers", reordered).value)
        // Only the url differs, and the answer turns false.
        assertEquals(false, host.call("switchServers", reordered + ("subscription" to """{"url":"file:///none/b.json"}""")).value)
    }

    @Test
    fun failedStartsReportTheirError() {
        // Engine.start rejects text that is not a JSON object, and the caller gets that failure's
        // wire code.
        assertEquals(TunnelError.EngineFailed.wire, host.connect(Host.session("config" to "not json")).code)
        assertEquals(Disconnected, TunnelRegistry.state.value)
        consent(false)
        // A session waits in the registry, so the bare intent has something to start; refused
        // consent fails it.
        TunnelRegistry.offer(session)
        host.deliver(plain)
        await(Disconnected)
        assertEquals(TunnelError.PermissionDenied, TunnelRegistry.lastFailure?.error)
    }

    @Test
    fun sessionStoreKeepsSessionsAndHonoursTheOffMark() {
        val bare = session.copy(sessionLimitSeconds = null, notificationTitle = null, subscription = null, routeLabel = null)
        store().saveUnlessTurnedOff(session, store().offMark())
        assertEquals(session, store().load())
        store().saveUnlessTurnedOff(bare, store().offMark())
        assertEquals(bare, store().load())
        val mark = store().offMark()
        store().turnOff()
        // This mark predates turnOff, so the save is skipped.
        store().saveUnlessTurnedOff(session, mark)
        assertNull(store().load())
        // turnOff empties load() but loadLast still gives the last saved session.
        assertEquals(bare, store().loadLast())
    }

    @Test
    fun manifestDeclaresTheServiceAndTheBootReceiver() {
        val packages = app.packageManager
        assertNotNull(packages.resolveService(Intent("android.net.VpnService").setPackage(app.packageName), 0))
        for (action in listOf(BOOT, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            val receivers = packages.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
            // single() requires exactly one receiver for each action.
            assertEquals(BootReceiver::class.java.name, receivers.single().activityInfo.name)
        }
    }

    private companion object {
        const val BOOT = "android.intent.action.BOOT_COMPLETED"
    }
}
