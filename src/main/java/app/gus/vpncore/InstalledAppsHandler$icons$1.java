/*
 * An LruCache of byte arrays whose size is measured in bytes of content, bounded by
 * ICON_CACHE_BYTES.
 */
package app.gus.vpncore;

import android.util.LruCache;

public final class InstalledAppsHandler$icons$1 extends LruCache<String, byte[]> {
    public InstalledAppsHandler$icons$1() {
        super(InstalledAppsHandler.ICON_CACHE_BYTES);
    }

    @Override
    public int sizeOf(String key, byte[] value) {
        return value.length;
    }
}
