/*
 * Runs the VPN: it builds a tun interface, starts the engine and a packet forwarder on its
 * descriptor, and keeps the link alive until it is stopped. Start intents go through
 * onStartCommand into start and run, which, holding one mutex, tear down the previous run, keep
 * the tun open, establish a new descriptor and then attach the recurring tasks for traffic
 * reporting, subscription following and the time limit. Losses reported by those tasks reach lose,
 * which schedules a delayed retry through restoreLater, while shutdown, end and onRevoke tear
 * everything down. runToken, followToken, the store's off mark and queuedStarts together let late
 * callbacks and queued recoveries see that they are stale. The companion holds the live instance,
 * so switchServers can swap the config without rebuilding the tunnel.
 */
package app.gus.vpncore

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import app.gus.vpncore.engine.Engine
import app.gus.vpncore.tunnel.PacketForwarder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** owns VpnService lifecycle, builds the tun link, feeds the engine, and recovers drops */
class TunnelService : VpnService() {
    /**
     * The supervisor job keeps one failing child, such as the traffic loop, from cancelling its
     * siblings; onDestroy cancels them all at once.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // serializes the setup and shutdown steps so old resources never interleave
    private val lock = Mutex()

    // counts intents accepted but not yet applied, so a pending recovery yields to a queued start
    private val queuedStarts = AtomicInteger()

    /**
     * Both are set in onCreate, which the platform runs before any onStartCommand or onRevoke that
     * reads them.
     */
    private lateinit var notification: TunnelNotification
    private lateinit var store: SessionStore
    /**
     * Non-null while the interface is up, including while it is kept open across a recovery; run
     * replaces it only after a new one is established, and only a full teardown sets it to null.
     */
    private var tunnel: ParcelFileDescriptor? = null

    // identifies the current run; every teardown bumps it, so stale tasks and recoveries stop
    @Volatile
    private var runToken: Int = 0

    // the store's off mark the current run was started under; a queued recovery compares it
    // with the store before touching the tunnel and yields if it differs
    @Volatile
    private var offMark: Int = 0

    // true while a recovery is being scheduled, so an empty start command doesn't stop the service
    @Volatile
    private var isRestoring = false

    /**
     * The last launched run or delayed recovery; onStartCommand checks whether it is active before
     * an empty start may stop the service.
     */
    private var runJob: Job? = null
    /**
     * Index into RECOVERY_PAUSES_MS; only a fresh start or a loss after a stable session resets
     * it, and it is only changed while the mutex is held.
     */
    private var recoveryStep = 0

    // the server currently tunneled, and the recurring tasks attached to it
    private var current: TunnelSession? = null
    /**
     * teardown cancels and nulls each of these; switchTo also replaces subscriptionJob.
     */
    private var subscriptionJob: Job? = null
    private var trafficJob: Job? = null
    private var limitJob: Job? = null

    // SystemClock.elapsedRealtime of when the current tunnel came up
    private var connectedAtMs = 0L

    // bumps on every renewal so an older follower's late callbacks stop
    private var followToken = 0
    /**
     * A plain monitor for current and followToken, because the follower's non-suspending onConfig
     * callback touches them outside the mutex.
     */
    private val sessionLock = Any()

    /**
     * Publishes this instance for switchServers and creates the notification and the store before
     * any command arrives.
     */
    override fun onCreate() {
        super.onCreate()
        running = this
        notification = TunnelNotification(this)
        store = SessionStore(this)
        TunnelRegistry.attach(this)
    }

    /**
     * Clears running only if it still points here, so a newer instance is not unset; the scope is
     * cancelled last, after teardown has stopped its jobs. A session handed over since the stop
     * belongs to the next instance, so its Connecting state is left for that start.
     */
    override fun onDestroy() {
        if (tunnel != null) teardown()
        if (!TunnelRegistry.hasPending() && TunnelRegistry.state.value != TunnelState.Disconnected)
            TunnelRegistry.update(TunnelState.Disconnected)
        if (running === this) running = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // turnOff runs right away, before shutdown is queued, so the checks that compare the
        // store's off mark can see the stop before the lock is reached.
        if (intent?.action == ACTION_DISCONNECT) {
            store.turnOff()
            scope.launch { shutdown() }
            return START_NOT_STICKY
        }
        // Replays the last saved session only while VPN consent is still granted, since prepare
        // returns null then. The service enters the foreground before deciding and leaves it again
        // when nothing can be started.
        if (intent?.action == ACTION_START_LAST) {
            val last = store.loadLast()?.takeIf { prepare(this) == null }
            notification.startForeground(last?.notificationTitle)
            if (last == null) {
                notification.stopForeground()
                stopSelf()
                return START_NOT_STICKY
            }
            // Counted like any other start; run decrements it when it takes the lock with a null
            // token.
            queuedStarts.incrementAndGet()
            start(last)
            return START_NOT_STICKY
        }
        // count the intent before anything else, so a pending recovery can yield to it
        queuedStarts.incrementAndGet()

        // prefer the session handed over by the registry, else the stored one
        val session = TunnelRegistry.take() ?: store.load()?.takeIf { prepare(this) == null }
        // Without a session the count is undone. The service stops itself only when no tunnel, run
        // or recovery is live, so a stray intent leaves a working link alone.
        if (session == null) {
            queuedStarts.decrementAndGet()
            notification.keepForeground()
            if (tunnel == null && runJob?.isActive != true && !isRestoring) {
                notification.stopForeground()
                stopSelf()
            }
            return START_NOT_STICKY
        }
        notification.startForeground(session.notificationTitle)
        start(session)
        return START_NOT_STICKY
    }

    /**
     * The system withdrew consent; this is handled like a disconnect intent.
     */
    override fun onRevoke() {
        store.turnOff()
        scope.launch { shutdown() }
    }

    /**
     * The off mark is read now, when the intent arrives, and carried into run, so later saves and
     * recoveries can notice a stop that came after it.
     */
    private fun start(session: TunnelSession) {
        val mark = store.offMark()
        runJob = scope.launch { run(session, mark) }
    }

    /**
     * Called by the traffic loop and by follower outages. It acts only if the token still matches,
     * the tunnel is up and Connected, and no stop has happened since the run began; then it either
     * schedules a recovery or reports a failure.
     */
    private suspend fun lose(token: Int, message: String) {
        lock.withLock {
            if (token != runToken) return@withLock
            if (tunnel == null || TunnelRegistry.state.value != TunnelState.Connected) return@withLock
            if (store.offMark() != offMark) return@withLock
            Log.w(TAG, "tunnel lost: $message")

            // a session with a time limit is not recovered
            val input = synchronized(sessionLock) { current }.takeIf { it?.sessionLimitSeconds == null }
            val recover = input != null

            // a recovery keeps the tun descriptor open; a non-recoverable loss closes it
            isRestoring = recover
            teardown(keepTunnel = recover)
            if (input == null) {
                // nothing to retry with - report the loss and stop
                TunnelRegistry.fail(TunnelException(TunnelError.EngineFailed, message))
                notification.stopForeground()
                stopSelf()
                return@withLock
            }
            // Example: connected 90 s ago, which is at least 60 s, so the step resets to 0 and the
            // next pause is 0 ms; connected 10 s ago with step 3, the pause becomes 15 s.
            if (SystemClock.elapsedRealtime() - connectedAtMs >= STABLE_SESSION_MS) recoveryStep = 0
            TunnelRegistry.update(TunnelState.Connecting)
            notification.showConnecting()
            // restoreLater reads runToken after teardown has bumped it, so the retry is bound to
            // the new generation.
            restoreLater(input, mark = offMark)
        }
    }

    /**
     * A null token means a fresh start from an intent; a non-null token is a scheduled recovery
     * carrying the runToken captured in restoreLater.
     */
    private suspend fun run(session: TunnelSession, mark: Int, token: Int? = null) {
        lock.withLock {
            if (token == null) {
                queuedStarts.decrementAndGet()
                recoveryStep = 0 // a fresh start resets the recovery backoff
            } else if (!isRestoreWanted(token, mark)) {
                // a stop, start, or revoke outside the lock means this recovery is stale
                return@withLock
            }
            // keep the live tun open; the old descriptor is closed only after the new one
            // is established
            teardown(keepTunnel = true)
            // lose, end and the session saves compare this mark with the store.
            offMark = mark
            VpnTunnel.saveRouteLabel(this@TunnelService, session.routeLabel)
            TunnelRegistry.update(TunnelState.Connecting)
            try {
                val dir = File(noBackupFilesDir, "vpn_core").apply { mkdirs() }
                // establish the new link before releasing the previous descriptor
                val new = establish(session).also {
                    val old = tunnel
                    tunnel = it
                    try {
                        old?.close()
                    } catch (_: Throwable) {
                    }
                }
                // The engine starts first; the forwarder then gets the raw fd of the new
                // descriptor, and its counters feed reportTraffic and the follower.
                Engine.start(session.config, session.assetDir)
                val forwarderSettings = PacketForwarder.Settings(
                    mtu = MTU,
                    ipv4 = IPV4_ADDRESS,
                    ipv6 = IPV6_ADDRESS,
                    socksPort = session.socksPort,
                    socksUser = session.socksUser,
                    socksPassword = session.socksPassword,
                )
                PacketForwarder.start(dir, forwarderSettings, new.fd)
                // A recovery that finished while a new intent was waiting throws its work away but
                // keeps the tun for the queued start, whose run takes the lock next.
                if (token != null && isStartQueued()) {
                    teardown(keepTunnel = true)
                    return@withLock
                }
                TunnelRegistry.update(TunnelState.Connected)
                connectedAtMs = SystemClock.elapsedRealtime()
                notification.showConnected()
                // sessions with a time limit are never written to disk
                if (session.sessionLimitSeconds == null) store.saveUnlessTurnedOff(session, mark)
                // the traffic task is bound to this run's token
                val upToken = runToken
                // Captured after this run's teardown, so a loss reported after a later teardown is
                // ignored by lose.
                trafficJob = scope.launch { reportTraffic(upToken) }
                synchronized(sessionLock) { current = session }
                follow(session)
                // Example: a limit of 600 seconds gives delay(600000), then the store is cleared
                // and shutdown is queued.
                session.sessionLimitSeconds?.let { limit ->
                    limitJob = scope.launch {
                        // shutdown is queued, not called inline, so it doesn't cancel this
                        // very task out from under itself
                        delay(limit * 1000L)
                        store.clear()
                        scope.launch { shutdown() }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "tunnel failed to start", e)
                // Errors that are not already a TunnelException are wrapped as EngineFailed.
                val failure = e as? TunnelException
                    ?: TunnelException(TunnelError.EngineFailed, e.message)
                // Any other failed recovery retries with the next, longer pause, because
                // restoreLater has already advanced recoveryStep.
                if (token == null || failure.error == TunnelError.PermissionDenied) {
                    // the original start (or a revoked consent) must report
                    teardown()
                    TunnelRegistry.fail(failure)
                    notification.stopForeground()
                    stopSelf()
                } else {
                    teardown(keepTunnel = true)
                    restoreLater(session, mark)
                }
            }
        }
    }

    /** stops in the same lock a reconnect takes, so teardown never interleaves with setup */
    private suspend fun shutdown() {
        lock.withLock {
            // A repeated stop when nothing is up only stops the service and publishes no state
            // changes.
            if (tunnel == null && TunnelRegistry.state.value == TunnelState.Disconnected) {
                stopSelf()
                return@withLock
            }
            TunnelRegistry.update(TunnelState.Disconnecting)
            teardown()
            TunnelRegistry.update(TunnelState.Disconnected)
            notification.stopForeground()
            stopSelf()
        }
    }

    /** stops the session tasks, the forwarder and the engine; the tun descriptor is closed
     * unless [keepTunnel] is set */
    private fun teardown(keepTunnel: Boolean = false) {
        // Bumping first makes the tokens held by the traffic loop, the follower and restoreLater
        // stale before anything stops.
        runToken++
        synchronized(sessionLock) {
            current = null
            // Stops the current follower's onConfig from writing a session back.
            followToken++
        }
        limitJob?.cancel()
        limitJob = null
        subscriptionJob?.cancel()
        subscriptionJob = null
        trafficJob?.cancel()
        trafficJob = null
        try {
            PacketForwarder.stop()
        } catch (e: Throwable) {
            Log.w(TAG, "packet forwarder stop failed", e)
        }
        try {
            Engine.stop()
        } catch (e: Throwable) {
            Log.w(TAG, "engine stop failed", e)
        }
        if (keepTunnel) return
        try {
            tunnel?.close()
        } catch (_: Throwable) {
        }
        tunnel = null
    }

    // retries a lost session after a pause that grows with each attempt; the backoff
    // resets only after a stable session, so a flapping link keeps the longer pauses
    private fun restoreLater(session: TunnelSession, mark: Int) {
        // run checks this token through isRestoreWanted, so any teardown in between, from a stop
        // or a new start, makes the retry return without touching the tunnel.
        val token = runToken
        // Example: step 0 gives 0 ms, step 1 gives 2000 ms, step 4 gives 30000 ms, and step 9 is
        // clamped to index 5, giving 60000 ms.
        val pause = RECOVERY_PAUSES_MS[minOf(recoveryStep, RECOVERY_PAUSES_MS.size - 1)]
        recoveryStep++
        Log.w(TAG, "restoring the lost session in $pause ms")
        runJob = scope.launch {
            delay(pause)
            run(session, mark, token)
        }
        // Cleared once runJob is active, since from here onStartCommand sees the active job
        // instead.
        isRestoring = false
    }

    private fun follow(session: TunnelSession) {
        // A session without a subscription gets no follower.
        val source = session.subscription ?: return
        // each renewal starts a fresh follower, so bind its callbacks to one renewal to
        // stop an old follower's stale callbacks after a newer token takes over
        val mine: Int
        synchronized(sessionLock) { mine = ++followToken }
        // pin outages to the operation that follows them
        val op = runToken
        // The follower reads the forwarder's byte counters through this supplier.
        val follower = SubscriptionFollower(source, applicationContext) { PacketForwarder.traffic() }
        subscriptionJob = scope.launch {
            follower.run(
                onConfig = { config, refreshedSource ->
                    // replace only the config and subscription of the live session, and skip
                    // both the update and its disk save once this follower was superseded
                    synchronized(sessionLock) {
                        // Example: followToken was 4 when this follower took mine = 4; a switch
                        // bumped it to 5, so this renewal returns without changing or saving
                        // anything.
                        val live = current?.takeIf { mine == followToken } ?: return@synchronized
                        val replaced = live.copy(
                            config = config ?: live.config,
                            subscription = refreshedSource
                        )
                        current = replaced
                        // Saved against the mark of the current run, so a session is never stored
                        // after a stop.
                        if (replaced.sessionLimitSeconds == null) store.saveUnlessTurnedOff(replaced, offMark)
                    }
                },
                onStopped = { scope.launch { lose(op, "core stopped") } },
                onRefused = { code ->
                    scope.launch { end(op, code, JSONObject(source).optJSONObject("refusals")) }
                }
            )
        }
    }

    /** builds the tun interface for [session] */
    private fun establish(session: TunnelSession): ParcelFileDescriptor {
        // Default routes for IPv4 and IPv6 send all traffic into the tun, except for the apps
        // excluded below.
        val builder = Builder()
            .setSession(notification.title(session.notificationTitle))
            .setMtu(MTU)
            .addAddress(IPV4_ADDRESS, 30)
            .addAddress(IPV6_ADDRESS, 126)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .setBlocking(false)
            // null: follow the system default network
            .setUnderlyingNetworks(null)
        // setMetered is an API 29+ Builder method
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        builder.addDnsServer(DNS_ADDRESS)
        // our own package always stays off the tunnel
        session.excludedApps.plus(packageName).forEach { pkg ->
            try {
                // An excluded app that is not installed is skipped and does not fail the build.
                builder.addDisallowedApplication(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
                Log.w(TAG, "excluded app $pkg is not installed")
            }
        }
        // Builder.establish returns null when consent is missing; run reports PermissionDenied
        // instead of retrying.
        return builder.establish()
            ?: throw TunnelException(TunnelError.PermissionDenied, "VPN permission was revoked")
    }

    /** swaps the served server without dropping the link: retarget, engine hot-switch, resume */
    private suspend fun switchTo(switch: ServerSwitch): Boolean = withContext(Dispatchers.Default) {
        // Returns false when there is no live Connected session or the fixed settings differ,
        // which tells the caller a full reconnect is needed.
        lock.withLock {
            // the live session is read under the lock
            val session = synchronized(sessionLock) { current }
                ?: return@withLock false
            if (tunnel == null || TunnelRegistry.state.value != TunnelState.Connected)
                return@withLock false
            // settings fixed at setup must match; anything else needs a reconnect
            if (!canSwitchTo(session, switch)) return@withLock false
            // The old follower is silenced and cancelled before the engine call, so a late renewal
            // can't write its config back during the switch.
            synchronized(sessionLock) { followToken++ }
            subscriptionJob?.cancel()
            subscriptionJob = null
            val retargeted = try {
                withContext(Dispatchers.IO) {
                    Engine.switchConfig(switch.config)
                }
            } catch (e: Exception) {
                // the previous config stays in use, so keep following its subscription
                follow(session)
                throw TunnelException(TunnelError.EngineFailed, e.message)
            }
            // Stores the config that Engine.switchConfig returned, not switch.config itself;
            // runToken is not bumped, so the traffic task keeps running on the same tunnel.
            val updated = session.copy(
                config = retargeted, subscription = switch.subscription, routeLabel = switch.routeLabel
            )
            synchronized(sessionLock) { current = updated }
            if (updated.sessionLimitSeconds == null) store.saveUnlessTurnedOff(updated, offMark)
            // publish the new route label
            VpnTunnel.saveRouteLabel(this@TunnelService, updated.routeLabel)
            VpnTunnel.announce(this@TunnelService)
            follow(updated)
            true
        }
    }

    /**
     * Excluded apps are compared as sets, so ["a","b"] and ["b","a"] match; subscriptions only
     * need the same url.
     */
    private fun canSwitchTo(session: TunnelSession, switch: ServerSwitch): Boolean =
        session.dnsServers == switch.dnsServers &&
            session.excludedApps.toSet() == switch.excludedApps.toSet() &&
            session.sessionLimitSeconds == switch.sessionLimitSeconds &&
            session.notificationTitle == switch.notificationTitle &&
            subscriptionUrl(session.subscription) == subscriptionUrl(switch.subscription)

    /** the "url" of a subscription spec, or null when there is none or it isn't JSON */
    private fun subscriptionUrl(source: String?): String? =
        source?.let { runCatching { JSONObject(it).optString("url") }.getOrNull() }

    /**
     * True while the registry holds a handed-over session or counted intents are still waiting for
     * run.
     */
    private fun isStartQueued(): Boolean = TunnelRegistry.hasPending() || queuedStarts.get() > 0

    /** true while no new intent is waiting and no stop happened since [mark] */
    private fun isRestoreWanted(token: Int, mark: Int): Boolean =
        token == runToken && store.offMark() == mark && !isStartQueued()

    /** turns the tunnel off for good when the subscription service closed it */
    private suspend fun end(token: Int, code: String, refusals: JSONObject?) {
        // The lock's result is returned so the refusal notice is posted after the lock is
        // released.
        val ended = lock.withLock {
            // only the operation that owns the live tunnel may end it - an older
            // generation's stream closing late must not turn the current link off
            val owned = token == runToken && tunnel != null &&
                TunnelRegistry.state.value == TunnelState.Connected &&
                // the store mark still matches this run, so no newer start or stop slipped in
                store.offMark() == offMark
            if (owned) {
                Log.w(TAG, "subscription closed by the service: $code")
                store.turnOff()
                TunnelRegistry.update(TunnelState.Disconnecting)
                teardown()
                TunnelRegistry.update(TunnelState.Disconnected)
                notification.stopForeground()
                stopSelf()
            }
            owned
        }
        // explain the shutdown to the user
        if (ended) RefusalNotifier(applicationContext, refusals).notify(code)
    }

    /**
     * Polls once per TRAFFIC_INTERVAL_MS and ends by reporting a loss when the forwarder has
     * stopped running.
     */
    private suspend fun reportTraffic(token: Int) {
        var lastUp = 0L
        var lastDown = 0L
        // the same packet forwarder feeds the app and the notification, so they never diverge
        while (true) {
            delay(TRAFFIC_INTERVAL_MS)
            if (!PacketForwarder.isRunning()) {
                scope.launch { lose(token, "packet forwarder exited") }
                return // lose() ignores the loss if this run's token is stale
            }
            val (up, down) = PacketForwarder.traffic()
            TunnelRegistry.publishTraffic(up, down)
            // Example: up rising from 5000 to 8000 in one 1000 ms tick shows (3000 × 1000) / 1000
            // = 3000 per second; a counter that drops shows 0 instead of a negative rate.
            notification.showRates(
                up = (maxOf(0L, up - lastUp) * 1000L) / TRAFFIC_INTERVAL_MS,
                down = (maxOf(0L, down - lastDown) * 1000L) / TRAFFIC_INTERVAL_MS,
            )
            lastUp = up
            lastDown = down
        }
    }

    companion object {
        private const val TAG = "vpn_core"
        private const val ACTION_DISCONNECT = "app.gus.vpncore.DISCONNECT"
        private const val ACTION_START_LAST = "app.gus.vpncore.START_LAST"
        private const val IPV4_ADDRESS = "10.111.222.1"

        // a unique local IPv6 address
        private const val IPV6_ADDRESS = "fd6e:7670:636f::1"

        // the DNS server announced inside the tun subnet
        private const val DNS_ADDRESS = "10.111.222.2"
        private const val MTU = 8500
        private const val TRAFFIC_INTERVAL_MS = 1000L
        private const val STABLE_SESSION_MS = 60_000L
        /**
         * Pauses of 0, 2, 5, 15 and 30 seconds and 1 minute; once the steps run out, the last one
         * repeats.
         */
        private val RECOVERY_PAUSES_MS = longArrayOf(
            0, 2.seconds.inWholeMilliseconds, 5.seconds.inWholeMilliseconds,
            15.seconds.inWholeMilliseconds, 30.seconds.inWholeMilliseconds,
            1.minutes.inWholeMilliseconds
        )

        /**
         * Set in onCreate and cleared in onDestroy; switchServers reaches the live service through
         * it.
         */
        @Volatile
        private var running: TunnelService? = null

        /**
         * Returns false when no service instance exists.
         */
        internal suspend fun switchServers(switch: ServerSwitch): Boolean =
            running?.switchTo(switch) ?: false

        /**
         * An intent without an action takes onStartCommand's default path, using the registry's
         * handed-over session or the stored one.
         */
        fun start(context: Context) {
            val i = Intent(context, TunnelService::class.java)
            // start in the foreground where the platform requires it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }

        fun startLastIntent(context: Context): Intent =
            Intent(context, TunnelService::class.java).setAction(ACTION_START_LAST)

        fun disconnectIntent(context: Context): Intent =
            Intent(context, TunnelService::class.java).setAction(ACTION_DISCONNECT)

        /**
         * If no instance exists, the intent creates one; its shutdown finds nothing up and just
         * stops the service.
         */
        fun stop(context: Context) {
            // the service handles the disconnect action itself
            context.startService(disconnectIntent(context))
        }
    }
}
