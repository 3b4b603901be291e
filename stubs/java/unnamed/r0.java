/* Stand-in for the Flutter embedding's task-queue options (minified). */
package unnamed;

public final class r0 {
    public final int a;

    public r0(int options) {
        a = options;
    }
}
