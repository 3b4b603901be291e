/* Stand-in for the Flutter embedding's method result (minified). */
package unnamed;

public interface fi {
    /** Success with a value. */
    void c(Object result);

    /** An error with its code, message and details. */
    void b(String code, String message, Object details);

    /** Not implemented. */
    void a();
}
