/* Stand-in for the Flutter embedding's method-call handler (minified). */
package unnamed;

public interface ei {
    void onMethodCall(di call, fi result);
}
