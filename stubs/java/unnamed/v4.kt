/* Stand-in for kotlinx's CoroutineScope (minified): launch and cancel on a real scope. */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

open class v4(context: CoroutineContext) {
    private val scope = CoroutineScope(context)

    /** Launches [block]. */
    fun o(block: suspend CoroutineScope.() -> Unit): qe = qe(scope.launch(block = block))

    /** Cancels the scope and every job it launched. */
    fun d() = scope.cancel()
}
