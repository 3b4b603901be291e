/* Stand-in for kotlinx's Dispatchers (minified): the Main dispatcher. */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

object oh {
    val a: MainCoroutineDispatcher get() = Dispatchers.Main
}
