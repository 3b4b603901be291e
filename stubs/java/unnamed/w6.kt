/* Stand-in for kotlin's EmptyList (minified): the empty list. */
package unnamed

object w6 {
    val c: List<Nothing> = emptyList()
}
