/* Stand-in for the Flutter embedding's activity-aware plugin interface (minified). */
package unnamed;

public interface m0 {
    void onAttachedToActivity(o0 binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(o0 binding);

    void onDetachedFromActivity();
}
