/* Stand-in for kotlinx's CompletableDeferred implementation (minified): hands on to a real one. */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

@Suppress("UNUSED_PARAMETER")
class o3<T>(active: Boolean) : n3 {
    private val deferred = CompletableDeferred<T>()

    /** Ties this to a parent job, which cancels it; null for none. */
    fun F(parent: Job?) {
        parent?.invokeOnCompletion { deferred.cancel() }
    }

    /** Completes with [value]; false when already complete. */
    fun I(value: T): Boolean = deferred.complete(value)

    /** Awaits the value. */
    suspend fun V(): T = deferred.await()
}
