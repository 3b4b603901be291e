/* Stand-in for the Flutter embedding's activity-result listener (minified). */
package unnamed;

import android.content.Intent;

public interface ll {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
