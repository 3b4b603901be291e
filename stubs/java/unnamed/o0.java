/* Stand-in for the Flutter embedding's activity binding interface (minified); d9 implements it. */
package unnamed;

public interface o0 {
}
