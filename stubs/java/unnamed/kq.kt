/* Stand-in for kotlinx's SupervisorJob() (minified). */
package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

fun kq(): CompletableJob = SupervisorJob()
