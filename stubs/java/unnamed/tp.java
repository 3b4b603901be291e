/* Stand-in for the Flutter embedding's standard message codec (minified); in-process values pass as they are. */
package unnamed;

public final class tp {
    public static final tp c = new tp();

    private tp() {
    }
}
