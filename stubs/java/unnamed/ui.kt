/* Stand-in for kotlin's NotImplementedError (minified name). */
package unnamed

typealias ui = NotImplementedError
