/*
 * Wraps each engine probe result in a map with its probe's id; once Dart stops listening, results
 * are dropped.
 */
package app.gus.vpncore

import app.gus.vpncore.engine.ProbeListener
import unnamed.e7

/**
 * Forwards probe results to Dart, tagged with the id of their probe, by
 * posting them to the main thread.
 */
internal class ProbeResultForwarder(
    private val id: String,
    private val plugin: VpnCorePlugin,
) : ProbeListener {
    override fun onResult(index: Long, delay: Long) {
        val message = mapOf(
            "id" to id,
            "index" to index.toInt(),
            "delay" to delay.toInt(),
        )
        // A null probeSink makes the safe call skip sending, so the result is lost.
        plugin.mainHandler.post { (plugin.probeSink as e7?)?.a(message) }
    }
}
