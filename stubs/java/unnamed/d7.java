/* Stand-in for the Flutter embedding's event sink type (minified); e7 is the sink itself. */
package unnamed;

public interface d7 {
}
