/* Stand-in for kotlinx's ContextScope (minified): a scope over the given context. */
package unnamed

import kotlin.coroutines.CoroutineContext

class h4(context: CoroutineContext) : v4(context)
