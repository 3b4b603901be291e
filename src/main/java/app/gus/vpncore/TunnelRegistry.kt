/*
 * Shared by the plugin and the service: the tunnel state and traffic streams, the session handed
 * from connect to the service, the last failure, the connection's start on the boot clock, and the
 * last subscription snapshot. Every state change is announced to the app's widgets.
 */
package app.gus.vpncore

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

object TunnelRegistry {
    private var context: Context? = null
    private val mutableState = MutableStateFlow(TunnelState.Disconnected)
    // replays the latest counts to a new listener
    private val mutableTraffic = MutableSharedFlow<LongArray>(replay = 1, extraBufferCapacity = 1)
    private var pending: TunnelSession? = null
    @Volatile
    private var snapshot: String? = null

    val state: StateFlow<TunnelState> = mutableState.asStateFlow()

    /** (uplink, downlink) byte counts of the running tunnel. */
    val traffic: Flow<LongArray> = mutableTraffic

    @Volatile
    var lastFailure: TunnelException? = null
        private set

    /** SystemClock.elapsedRealtime of the last Connected; null while disconnected. */
    @Volatile
    var connectedSince: Long? = null
        private set

    val subscriptionSnapshot: String? get() = snapshot

    fun attach(context: Context) {
        this.context = context.applicationContext
    }

    /** Hands [session] to the service and leaves Disconnected, so connect waits for this start. */
    @Synchronized
    fun offer(session: TunnelSession) {
        pending = session
        lastFailure = null
        update(TunnelState.Connecting)
    }

    @Synchronized
    fun take(): TunnelSession? = pending.also { pending = null }

    @Synchronized
    fun hasPending(): Boolean = pending != null

    fun update(state: TunnelState) {
        when (state) {
            TunnelState.Connected -> connectedSince = SystemClock.elapsedRealtime()
            TunnelState.Disconnected -> connectedSince = null
            else -> {}
        }
        if (mutableState.getAndUpdate { state } != state) context?.let { VpnTunnel.announce(it) }
    }

    fun fail(e: TunnelException) {
        lastFailure = e
        update(TunnelState.Disconnected)
    }

    fun setSubscriptionSnapshot(json: String) {
        snapshot = json
    }

    fun publishTraffic(up: Long, down: Long) {
        mutableTraffic.tryEmit(longArrayOf(up, down))
    }
}
