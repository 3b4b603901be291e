/* Stand-in for the Flutter embedding's event stream handler (minified). */
package unnamed;

public interface f7 {
    void onListen(Object arguments, d7 events);

    void onCancel(Object arguments);
}
