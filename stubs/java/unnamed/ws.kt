/* Stand-in for kotlin's FilesKt (minified): writeText, handed on to kotlin-stdlib. */
package unnamed

import java.io.File

object ws {
    fun G(file: File, text: String) = file.writeText(text)
}
