/* Stand-in for the Flutter embedding's plugin binding (minified): the application context and the messenger. */
package unnamed;

import android.content.Context;

public final class aa {
    public final Context a;
    public final Messenger c;

    public aa(Context context, Messenger messenger) {
        a = context;
        c = messenger;
    }
}
