/* Stand-in for kotlinx's Job (minified): cancel, handed on to a real job. */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

class qe(private val job: Job) {
    fun b(cause: CancellationException?) = job.cancel(cause)
}
