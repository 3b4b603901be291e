/*
 * Sends each collected flow value, after the handler's encode function, to the stream's sink.
 */
package app.gus.vpncore

import kotlinx.coroutines.flow.FlowCollector
import unnamed.d7
import unnamed.e7

internal class FlowStreamEmitter<T>(
    private val events: d7,
    private val handler: VpnCorePlugin.FlowStreamHandler<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (events as e7).a(handler.encode(value))
    }
}
