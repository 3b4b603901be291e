/* Stand-in for kotlinx's FlowCollector (minified name). */
package unnamed

typealias q8<T> = kotlinx.coroutines.flow.FlowCollector<T>
