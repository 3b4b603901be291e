/* Stand-in for kotlinx's Dispatchers (minified): the IO dispatcher. */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object t5 {
    val e: CoroutineDispatcher get() = Dispatchers.IO
}
