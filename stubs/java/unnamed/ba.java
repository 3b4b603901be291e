/* Stand-in for the Flutter embedding's plugin interface (minified). */
package unnamed;

public interface ba {
    void onAttachedToEngine(aa binding);

    void onDetachedFromEngine(aa binding);
}
