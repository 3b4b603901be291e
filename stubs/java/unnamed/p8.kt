/* Stand-in for kotlinx's Flow (minified name). */
package unnamed

typealias p8<T> = kotlinx.coroutines.flow.Flow<T>
