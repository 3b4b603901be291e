/* Stand-in for the Flutter embedding's permission-result listener (minified). */
package unnamed;

public interface nl {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
