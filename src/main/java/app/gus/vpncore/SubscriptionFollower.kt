/*
 * Sleeps in short ticks, samples tunnel traffic each tick, and asks the subscription service for
 * the plan's status when following starts and after a traffic stall. When the stored due time or
 * the known end arrives, it downloads the subscription through the engine. The parsed spec, known
 * keys, due time, end and end-check time are read from the spec JSON at construction and written
 * back into it after each download, so the caller gets an updated spec to persist with any new
 * config. A refusal or a silently passed end stops the loop through onRefused, and a stopped engine
 * stops it through onStopped.
 */
package app.gus.vpncore

import android.content.Context
import android.util.Log
import app.gus.vpncore.engine.Engine
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/// Keeps a connected tunnel in step with the provider's subscription.
//
// Follows the provider's announced update interval, watches for a known end
// or stalled traffic, and hands each new profile to the caller.
class SubscriptionFollower(
    specJson: String,
    context: Context,
    private val traffic: () -> Pair<Long, Long>
) {
    private companion object {
        const val TAG = "vpn_core"
        const val EXPIRED_CODE = "expired"
        /**
         * Fifteen minutes (900 s): the interval used when the spec or the engine reply gives none,
         * and after a failed refresh.
         */
        const val RETRY_SECONDS = 15L * 60
        /// Shortest pause between ticks.
        const val MIN_WAIT_MS = 1_000L
        /// Pause between subscription-status checks.
        const val STATUS_RECHECK_MS = 60_000L
        /// Delay after the known end before it is checked.
        const val END_MARGIN_MS = 5_000L
        /// Longest pause between ticks; traffic is sampled once per tick.
        const val STALL_SAMPLE_MS = 5_000L
        /// Sample intervals spanned when judging a stall.
        const val STALL_SAMPLES = 6
        /// Least uplink over the window for it to count as stalled.
        const val STALL_MIN_UPLINK = 1024L
        /// Traffic is stalled when uplink exceeds this many times the
        /// downlink.
        const val STALL_RATIO = 2L
    }

    /**
     * Result of one download: downloaded is true only when the engine returned a snapshot, and
     * config is non-null only when the reply held a non-empty one.
     */
    class Outcome(
        val nextSeconds: Long,
        val downloaded: Boolean,
        val config: String?,
        val refusal: String? = null,
        val unreachable: Boolean = false,
        val expiresAtMs: Long? = null
    )

    private val spec = JSONObject(specJson)
    private val release = ReleaseNotifier(context, spec.optJSONObject("release"))
    private val url = spec.getString("url")
    private var knownKeys = spec.optJSONArray("knownKeys") ?: JSONArray()
    /**
     * Due time is the last fetch plus the interval: fetchedAtMs 1,000,000 and intervalSeconds 600
     * give 1,600,000. Without fetchedAtMs the sum is long past, so the first tick downloads.
     */
    private var dueAtMs = spec.optLong("intervalSeconds", RETRY_SECONDS) * 1000 +
        spec.optLong("fetchedAtMs")
    /**
     * optLong gives 0 for a missing key, so zero or less means no known end.
     */
    private var expiresAtMs: Long? = spec.optLong("expiresAtMs").takeIf { it > 0 }
    // Checked shortly after the announced end.
    private var endCheckAtMs: Long? = expiresAtMs?.plus(END_MARGIN_MS)
    // A status check runs once when following starts.
    private var isStartCheckDue = true
    /**
     * Zero lets the first checkStatus call pass the one-minute limit.
     */
    private var statusCheckedAtMs = 0L
    /**
     * Cumulative (uplink, downlink) counters from traffic, at most STALL_SAMPLES + 1 of them.
     */
    private val samples = ArrayDeque<Pair<Long, Long>>()

    private fun followEnd(end: Long) {
        // Only a changed end that is still ahead re-arms the end check; an unchanged end leaves
        // endCheckAtMs as it is, even null after it fired, so one end is not checked twice.
        if (end != expiresAtMs && end > System.currentTimeMillis()) {
            endCheckAtMs = end + END_MARGIN_MS
        }
        // Stored even when already past, which makes isEndPassed true.
        expiresAtMs = end
    }

    private fun isEndPassed(): Boolean {
        val end = expiresAtMs ?: return false
        return end <= System.currentTimeMillis()
    }

    /// Adds a traffic sample. Returns whether the window is full and, over
    /// it, uplink grew while downlink fell well behind.
    private fun isStalled(): Boolean {
        val sample = traffic()
        samples.addLast(sample)
        // Seven samples span six intervals of up to 5 s each, about 30 s.
        if (samples.size > STALL_SAMPLES + 1) samples.removeFirst()
        if (samples.size <= STALL_SAMPLES) return false
        val first = samples.first()
        // The counters are cumulative, so the difference is the traffic over the window.
        val uplink = sample.first - first.first
        val downlink = sample.second - first.second
        // Uplink 4,096 with downlink 1,500 is stalled (3,000 < 4,096); with downlink 2,048 it is
        // not (4,096 is not less).
        val isStalled = uplink >= STALL_MIN_UPLINK && downlink * STALL_RATIO < uplink
        // Clearing means the next verdict needs a fresh full window, so a lasting stall is
        // reported about once per 30 s.
        if (isStalled) samples.clear()
        return isStalled
    }

    /// Asks the subscription service whether the plan is still alive.
    //
    // Runs at most once per STATUS_RECHECK_MS and returns the refusal, if any.
    private suspend fun checkStatus(cause: String): String? {
        val now = System.currentTimeMillis()
        if (now - statusCheckedAtMs < STATUS_RECHECK_MS) return null
        // Recorded before the request, so a failed request also counts against the limit.
        statusCheckedAtMs = now
        return withContext(Dispatchers.IO) {
            val input = JSONObject()
                .put("url", url)
                .put("headers", spec.optJSONObject("headers") ?: JSONObject())
            spec.optString("mirrorUrl").takeIf { it.isNotEmpty() }?.let { input.put("mirrorUrl", it) }
            try {
                val result = JSONObject(Engine.checkSubscription(input.toString()))
                val unreachable = result.optBoolean("unreachable")
                val message = result.optString("refusal").takeIf { it.isNotEmpty() }
                    ?: if (unreachable && isEndPassed()) EXPIRED_CODE else null
                Log.i(TAG, "status after $cause: refusal ${message ?: "none"}, unreachable $unreachable")
                message
            } catch (e: Exception) {
                Log.w(TAG, "subscription status check failed", e)
                // Any failure, including an unparsable reply, gives no refusal, so the loop
                // carries on.
                null
            }
        }
    }

    private suspend fun refresh(): Outcome = withContext(Dispatchers.IO) {
        val input = JSONObject()
            .put("url", url)
            .put("headers", spec.optJSONObject("headers") ?: JSONObject())
            .put("fallback", spec.optString("fallback"))
            .put("knownKeys", knownKeys)
        spec.optString("mirrorUrl").takeIf { it.isNotEmpty() }?.let { input.put("mirrorUrl", it) }
        release.request()?.let { input.put("release", it) }
        try {
            val result = JSONObject(Engine.refreshSubscription(input.toString()))
            result.optJSONObject("release")?.let { release.notify(it) }
            val snapshot = result.optJSONObject("snapshot")
            if (snapshot != null) {
                // The snapshot is stored together with its subscription URL.
                TunnelRegistry.setSubscriptionSnapshot(snapshot.put("url", url).toString())
            }
            // The new keys are sent with the next refresh and written into the spec by run.
            result.optJSONArray("knownKeys")?.let { knownKeys = it }
            result.optString("error").takeIf { it.isNotEmpty() }
                ?.let { Log.w(TAG, "subscription refresh failed: $it") }
            val config = result.optString("config").takeIf { it.isNotEmpty() }
            config?.let { Log.i(TAG, "tunnel moved to the new servers") }
            Outcome(
                nextSeconds = result.optLong("nextSeconds", RETRY_SECONDS),
                downloaded = snapshot != null,
                config = config,
                refusal = result.optString("refusal").takeIf { it.isNotEmpty() },
                unreachable = result.optBoolean("unreachable"),
                expiresAtMs = result.optLong("expiresAtMs").takeIf { it > 0 }
            )
        } catch (e: Exception) {
            Log.w(TAG, "subscription refresh failed", e)
            // With downloaded false, run neither calls onConfig nor rewrites the spec, and retries
            // in 900 s.
            Outcome(RETRY_SECONDS, downloaded = false, config = null)
        }
    }

    /// Ticks until the engine stops. Each tick asks the service for the
    /// plan's status at the start and whenever the traffic has stalled, and
    /// downloads the subscription once it is due or the known end has come.
    /// A refusal, or a passed end the service did not answer, is handed to
    /// [onRefused] and ends the loop.
    suspend fun run(
        onConfig: (String?, String) -> Unit,
        onStopped: () -> Unit,
        onRefused: (String) -> Unit
    ) {
        while (true) {
            val endAt = endCheckAtMs
            // Waits until the end check, at least 1 s and, below, at most 5 s: 3,200 ms ahead
            // waits 3,200, 200 ms ahead waits 1,000, and 20 s ahead waits 5,000.
            var waitMs = endAt?.let { (it - System.currentTimeMillis()).coerceAtLeast(MIN_WAIT_MS) }
            if (waitMs == null || waitMs > STALL_SAMPLE_MS) waitMs = STALL_SAMPLE_MS
            delay(waitMs)
            val isEndDue = endAt != null && System.currentTimeMillis() >= endAt
            // On the first tick the start check short-circuits, so isStalled takes no sample then.
            val cause = when {
                isStartCheckDue -> "start"
                isStalled() -> "stalled traffic"
                else -> null
            }
            isStartCheckDue = false
            if (cause != null) {
                val message = checkStatus(cause)
                // Throws if the coroutine was cancelled during the check, so onRefused is not
                // called afterwards.
                coroutineContext.ensureActive()
                if (message != null) {
                    onRefused(message)
                    return
                }
            }
            // A stall only asks the service; it never schedules a download.
            if (!isEndDue && System.currentTimeMillis() < dueAtMs) continue
            // Cleared before the refresh so this end is checked once; followEnd may arm a new one.
            if (isEndDue) endCheckAtMs = null
            val result = refresh()
            coroutineContext.ensureActive()
            result.expiresAtMs?.let { followEnd(it) }
            Log.i(
                TAG,
                "subscription download: refusal ${result.refusal ?: "none"}, " +
                    "unreachable ${result.unreachable}, end passed ${isEndPassed()}"
            )
            // A refusal from the service always wins; expired is only inferred when the service
            // was unreachable and the end has passed.
            val isEndedSilently = result.refusal == null && result.unreachable && isEndPassed()
            if (isEndedSilently) {
                Log.i(TAG, "subscription ended by its known end; the service did not answer")
            }
            val refusal = result.refusal ?: EXPIRED_CODE.takeIf { isEndedSilently }
            if (refusal != null) {
                onRefused(refusal)
                return
            }
            val now = System.currentTimeMillis()
            // The next download counts from now, not from the old due time.
            dueAtMs = now + result.nextSeconds * 1000
            if (result.downloaded) {
                // Stores the fetch time and interval so a spec reloaded later resumes the same
                // schedule.
                spec.put("knownKeys", knownKeys).put("fetchedAtMs", now)
                    .put("intervalSeconds", result.nextSeconds)
                expiresAtMs?.let { spec.put("expiresAtMs", it) }
                // config is null when a snapshot arrived but the servers did not change.
                onConfig(result.config, spec.toString())
            }
            // The engine may have stopped while the request was in flight.
            if (!Engine.running()) {
                // Checked after every download attempt, including failed ones.
                onStopped()
                return
            }
        }
    }
}
