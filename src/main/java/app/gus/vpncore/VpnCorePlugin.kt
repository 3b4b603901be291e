/*
 * Bridges Flutter to the tunnel. One channel of type gi carries the requests handled below. Three
 * g7 channels stream tunnel state, traffic arrays and probe results. A second gi channel is served
 * by InstalledAppsHandler. Attaching to the engine builds the scope and registers every channel;
 * detaching unregisters them and clears the scope, after which calls get an error answer. Each
 * call runs as its own coroutine, and blocking engine and file work goes through background.
 * Activity attachment supplies the permission requester that connect needs for VPN consent.
 */
package app.gus.vpncore

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.gus.vpncore.engine.Engine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.aa
import unnamed.ba
import unnamed.d7
import unnamed.di
import unnamed.ei
import unnamed.f7
import unnamed.fi
import unnamed.g7
import unnamed.gi
import unnamed.m0
import unnamed.o0
import unnamed.r0
import unnamed.tp

/**
 * The Android side of the VPN core, reached from Flutter through its method
 * and event channels.
 */
class VpnCorePlugin : ba, m0, ei {

    /**
     * Set on engine attach; every helper below reads it, so none may run before
     * onAttachedToEngine, or the lateinit access throws.
     */
    private lateinit var context: Context

    /** Asks for permissions through the attached activity; null while none is attached. */
    private var permissions: PermissionRequests? = null

    /** Sink of the probe event channel while Dart listens to it. */
    @Volatile
    internal var probeSink: d7? = null

    /**
     * ProbeResultForwarder gets results on the engine's threads and posts them through this
     * handler, so the probe sink is only touched on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Every channel registered on attach, kept so that detach can take each handler off again;
     * only gi and g7 entries are ever added.
     */
    private val channels = mutableListOf<Any>()

    /** Runs blocking work off the main thread. */
    private suspend fun <T> background(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    override fun onAttachedToEngine(binding: aa) {
        context = binding.a
        TunnelRegistry.attach(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // Stored before any channel is registered, because onMethodCall reads it for every call.
        this.scope = scope
        val messenger = binding.c

        val engine = gi(messenger, "gus.vpn_core/engine")
        engine.b(this)
        channels += engine

        val state = g7(messenger, "gus.vpn_core/state")
        // State values go out as their wire codes; traffic arrays go out unchanged.
        state.a(FlowStreamHandler<TunnelState>(scope, TunnelRegistry.state) { it.wire })
        channels += state

        val traffic = g7(messenger, "gus.vpn_core/traffic")
        traffic.a(FlowStreamHandler<LongArray>(scope, TunnelRegistry.traffic) { it })
        channels += traffic

        val probe = g7(messenger, "gus.vpn_core/probe")
        // The probe listener only records or drops the sink; ProbeResultForwarder reads it later,
        // so results arriving after a cancel are dropped.
        probe.a(object : f7 {
            override fun onCancel(arguments: Any?) {
                probeSink = null
            }

            override fun onListen(arguments: Any?, events: d7) {
                probeSink = events
            }
        })
        channels += probe

        val apps = gi(messenger, "gus.vpn_core/apps", tp.c, messenger.b(r0(11)))
        apps.b(InstalledAppsHandler(context))
        channels += apps
    }

    override fun onDetachedFromEngine(binding: aa) {
        channels.forEach {
            when (it) {
                is gi -> it.b(null)
                is g7 -> it.a(null)
            }
        }
        channels.clear()
        // Dropping the sink turns any probe result that is still being posted into a no-op.
        probeSink = null
        scope?.cancel()
        scope = null
    }

    /**
     * Each call runs on its own coroutine in the plugin scope.
     *
     * A call that arrives after [onDetachedFromEngine] gets an error answer
     * instead of none.
     */
    override fun onMethodCall(call: di, result: fi) {
        // Read once into a local, so a detach during this call cannot change which scope runs it.
        val scope = scope
        if (scope == null) {
            result.b("unknown", "plugin is detached", null)
            return
        }
        scope.launch {
            // Failures become answers in this order: NotImplementedError, thrown for unknown method
            // names, gets its own answer; a TunnelException keeps its error's wire code and message;
            // any other exception is reported under EngineFailed with its message.
            try {
                result.c(handle(call))
            } catch (e: NotImplementedError) {
                result.a()
            } catch (e: TunnelException) {
                result.b(e.error.wire, e.message, null)
            } catch (e: Exception) {
                result.b(TunnelError.EngineFailed.wire, e.message, null)
            }
        }
    }

    /**
     * Dispatches on the method name; the returned value becomes the call's answer, and
     * onMethodCall turns any throw into an error.
     */
    private suspend fun handle(call: di): Any? = when (call.a) {
        "version" -> Engine.version()

        "initialize" -> {
            // Both directories are created before their paths are returned, so Dart receives paths
            // that already exist; mkdirs changes nothing for a directory that is already there.
            logFile().parentFile?.mkdirs()
            geoDirectory().mkdirs()
            mapOf(
                "logPath" to logFile().absolutePath,
                "geoDir" to geoDirectory().absolutePath,
                "state" to TunnelRegistry.state.value.wire,
                "widgets" to hasWidgets(),
                "widgetPinning" to canPinWidgets(),
            )
        }

        "parseLinks" -> background { Engine.parseLinks(call.b as String) }

        "probe" -> {
            // The id is attached to every streamed result, so Dart can tell concurrent probes
            // apart; the answer itself is what Engine.probe returns.
            val requestId = call.a<String>("id")
            val request = call.a<String>("request")
            probe(requestId, request)
        }

        "checkSubscription" -> background { Engine.checkSubscription(call.b as String) }

        "subscriptionSnapshot" -> TunnelRegistry.subscriptionSnapshot

        // Only asks the engine while it is running.
        "balancerTarget" -> background {
            if (Engine.running()) Engine.balancerTarget(call.b as String) else null
        }

        // Refuses while the tunnel is down.
        "fetch" -> background {
            if (!Engine.running()) throw TunnelException(TunnelError.NotConnected, "tunnel is down")
            Engine.fetch(call.b as String)
        }

        "switchServers" -> with(call) {
            // Missing DNS and excluded-app lists fall back to an empty list; a session limit, when
            // given, may arrive as any Number and is widened to Long.
            TunnelService.switchServers(
                ServerSwitch(
                    a<String>("config"),
                    a<List<String>?>("dnsServers") ?: emptyList(),
                    a<List<String>?>("excludedApps") ?: emptyList(),
                    a<Number?>("sessionLimitSeconds")?.toLong(),
                    a("notificationTitle"),
                    a("subscription"),
                    a("routeLabel"),
                ),
            )
        }

        "cancelProbe" -> {
            Engine.cancelProbe(call.b as String)
            null
        }

        "connect" -> with(call) {
            // socksPort is required and may arrive as any Number, which is narrowed to Int; the
            // other lists fall back to an empty list, as in switchServers.
            val config = a<String>("config")
            val session = TunnelSession(
                config = config,
                assetDir = a("assetDir") ?: "",
                socksPort = a<Number>("socksPort").toInt(),
                socksUser = a("socksUser"),
                socksPassword = a("socksPassword"),
                dnsServers = a("dnsServers") ?: emptyList(),
                excludedApps = a("excludedApps") ?: emptyList(),
                sessionLimitSeconds = a<Number?>("sessionLimitSeconds")?.toLong(),
                notificationTitle = a("notificationTitle"),
                subscription = a("subscription"),
                routeLabel = a("routeLabel"),
            )

            // `prepare` returns an intent while the user's consent is still
            // needed and null once it has been granted.
            if (VpnService.prepare(context) != null) {
                // Without an attached activity, consent cannot be asked, so connect fails with
                // PermissionDenied instead of starting.
                val requested = permissions
                    ?: throw TunnelException(TunnelError.PermissionDenied, "no activity to ask for the VPN permission")
                // A refusal ends connect before any session is offered or the service is started.
                if (!requested.requestVpn()) {
                    throw TunnelException(TunnelError.PermissionDenied, "VPN permission was denied")
                }
            }

            // Asked only while an activity is attached; its answer is ignored and never blocks
            // connecting.
            permissions?.requestNotifications()

            // Starts the new session with an empty log.
            background { logFile().writeText("") }

            // The session goes into the registry before the service is started.
            TunnelRegistry.offer(session)
            TunnelService.start(context)

            // Waits until the tunnel has either connected or stopped.
            val outcome = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                // Intermediate states are skipped; only Connected or Disconnected ends the wait.
                TunnelRegistry.state.first { it == TunnelState.Connected || it == TunnelState.Disconnected }
            }
            // Example: Connected within the 30_000 ms gives a null answer. No match in time gives
            // null here, stops the service and reports Timeout. Disconnected rethrows the
            // registry's last failure, or EngineFailed if none was recorded.
            when (outcome) {
                TunnelState.Connected -> null

                null -> {
                    // Do not leave a late start running behind the UI's back.
                    TunnelService.stop(context)
                    throw TunnelException(TunnelError.Timeout, "tunnel did not connect in time")
                }

                else -> throw TunnelRegistry.lastFailure
                    ?: TunnelException(TunnelError.EngineFailed, "tunnel stopped while connecting")
            }
        }

        "disconnect" -> {
            // Already disconnected: answers null at once without touching the service.
            if (TunnelRegistry.state.value != TunnelState.Disconnected) {
                TunnelService.stop(context)
                // On timeout Dart gets Timeout, and no second stop is issued.
                val outcome = withTimeoutOrNull(DISCONNECT_TIMEOUT_MS) {
                    TunnelRegistry.state.first { it == TunnelState.Disconnected }
                }
                if (outcome == null) throw TunnelException(TunnelError.Timeout, "tunnel did not stop in time")
            }
            null
        }

        "connectedSince" -> TunnelRegistry.connectedSince?.let {
            // The registry records the boot clock; Dart wants the wall clock.
            val uptime = SystemClock.elapsedRealtime() - it
            // Example: the boot clock reads 100_000 ms and the recorded value is 40_000 ms, so
            // uptime is 60_000 ms and the answer is the current wall clock minus 60_000 ms.
            System.currentTimeMillis() - uptime
        }

        "pinWidget" -> pinWidget(call.a<String>("className"))

        else -> throw NotImplementedError()
    }

    /**
     * Needs API level 26 (O) and a launcher that supports pinning; false otherwise.
     */
    private fun canPinWidgets(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported

    /** Whether any of this app's widget providers is installed. */
    private fun hasWidgets(): Boolean {
        val providers = AppWidgetManager.getInstance(context).installedProviders
        if (providers.isEmpty()) return false
        // Matches by package only, so any provider class of this app counts.
        return providers.any { it.provider.packageName == context.packageName }
    }

    /**
     * Asks Android to pin one of this app's widgets to the home screen; the
     * add dialog comes from the system.
     */
    private fun pinWidget(className: String): Boolean {
        // Unsupported devices answer false without asking. Elsewhere the answer is the system's
        // return value, which says the request was sent, not that the user placed the widget.
        if (!canPinWidgets()) return false
        // No extras and no success callback.
        return AppWidgetManager.getInstance(context)
            .requestPinAppWidget(ComponentName(context.packageName, className), null, null)
    }

    override fun onAttachedToActivity(binding: o0) {
        // Every attachment, including the one after a configuration change, builds a fresh
        // requester; the detach before it disposed the old one.
        permissions = PermissionRequests(binding)
    }

    /**
     * Handled like a full detach, so a connect during a configuration change fails with
     * PermissionDenied while VPN consent is still needed.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: o0) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        permissions?.dispose()
        permissions = null
    }

    /**
     * The whole probe runs through background; results stream through ProbeResultForwarder while
     * this waits.
     */
    private suspend fun probe(id: String, request: String): String =
        background { Engine.probe(request, ProbeResultForwarder(id, this)) }

    /** The log lives in the no-backup directory. */
    private fun logFile(): File = File(context.noBackupFilesDir, "vpn_core/xray.log")

    /**
     * Sits beside the log under the same vpn_core folder, which is also excluded from backup.
     */
    private fun geoDirectory(): File = File(context.noBackupFilesDir, "vpn_core/geo")

    /** Scope for calls and event streams; null while detached from the engine. */
    private var scope: CoroutineScope? = null

    /** Forwards every value of [flow], passed through [encode], to the stream's listener. */
    class FlowStreamHandler<T>(
        private val scope: CoroutineScope,
        private val flow: Flow<T>,
        internal val encode: (T) -> Any?,
    ) : f7 {
        /**
         * Job of the current listen; onListen and onCancel both act on the old job before
         * replacing or dropping it, so a handler never keeps two.
         */
        private var job: Job? = null

        override fun onCancel(arguments: Any?) {
            job?.cancel()
            job = null
        }

        override fun onListen(arguments: Any?, events: d7) {
            job?.cancel()
            // Each value is collected through FlowStreamEmitter, which applies encode before
            // sending.
            job = scope.launch { flow.collect(FlowStreamEmitter(events, this@FlowStreamHandler)) }
        }
    }

    private companion object {
        /**
         * Connect waits up to 30 s for Connected or Disconnected; disconnect waits up to 10 s for
         * Disconnected.
         */
        const val CONNECT_TIMEOUT_MS = 30_000L
        const val DISCONNECT_TIMEOUT_MS = 10_000L
    }
}
