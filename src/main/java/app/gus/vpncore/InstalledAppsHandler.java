/*
 * Dispatches each call by its method name to list() or icon() and passes the outcome to the result
 * object. Any exception becomes an error reply with code "unknown". list() filters the installed
 * packages and builds one map per app. icon() draws the app drawable into a square bitmap,
 * compresses it to PNG and keeps the bytes in the icons cache, so repeat requests skip rendering.
 */
package app.gus.vpncore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import unnamed.di;
import unnamed.ei;
import unnamed.fi;

/**
 * Answers the installed-apps method calls:
 * `list` → package name, label, system and launchable flags for every
 * other app holding the INTERNET permission, sorted by label;
 * `icon` → the app icon as PNG bytes at the requested size (96 by
 * default), cached in an in-memory [LruCache].
 */
public final class InstalledAppsHandler implements ei {

    private final PackageManager packageManager;
    private final String ownPackage;
    /**
     * Capacity is counted in bytes, because sizeOf returns each PNG's length, so the cache holds
     * up to ICON_CACHE_BYTES (4 MiB) of icons rather than a fixed number of entries.
     */
    private final LruCache<String, byte[]> icons = new LruCache<String, byte[]>(ICON_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    public InstalledAppsHandler(Context context) {
        this.packageManager = context.getPackageManager();
        this.ownPackage = context.getPackageName();
    }


    public static final int ICON_CACHE_BYTES = 4 * 1024 * 1024;

    @Override
    public void onMethodCall(di call, fi result) {
        try {
            switch (call.a) {
                case "list":
                    result.c(list());
                    break;
                case "icon": {
                    // A missing packageName throws here. A non-Integer size fails its cast. Both
                    // reach the catch below as an error reply, while an absent size falls back to
                    // 96.
                    String packageName = (String) Objects.requireNonNull(call.a("packageName"));
                    Integer requested = (Integer) call.a("size");
                    int size = requested != null ? requested : 96;
                    result.c(icon(packageName, size));
                    break;
                }
                default:
                    result.a();
                    break;
            }
        } catch (Exception e) {
            // Every failure, including cast and compression errors, reports the same code, and the
            // exception's message is passed as it is.
            result.b("unknown", e.getMessage(), null);
        }
    }

    private List<Map<String, Object>> list() {
        List<Map<String, Object>> apps = new ArrayList<>();
        // Flags 0 asks for no extra metadata, and each package is then filtered one by one below.
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            if (app.packageName.equals(ownPackage)) continue;
            // Only packages that have been granted INTERNET are listed.
            if (packageManager.checkPermission(
                    android.Manifest.permission.INTERNET, app.packageName)
                    != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            String label = app.loadLabel(packageManager).toString();
            // When the loaded label is blank, the package name is shown in its place.
            if (StringsKt.isBlank(label)) label = app.packageName;
            apps.add(MapsKt.mapOf(
                    new Pair<>("packageName", app.packageName),
                    new Pair<>("label", label),
                    new Pair<>("isSystem", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0),
                    new Pair<>("isLaunchable", isLaunchable(app.packageName))));
        }
        // Labels are lowercased under Locale.ROOT, so the order ignores case and the device
        // locale. For example, "Alpha", "beta" and "Zoom" come out in that order. A missing label
        // throws NullPointerException, and one that is not a string throws ClassCastException.
        apps.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> first, Map<String, Object> second) {
                String x = ((String) first.get("label")).toLowerCase(Locale.ROOT);
                String y = ((String) second.get("label")).toLowerCase(Locale.ROOT);
                return x.compareTo(y);
            }
        });
        return apps;
    }

    /**
     * An app counts as launchable if it has either a phone launcher intent or a leanback (TV)
     * launcher intent.
     */
    private boolean isLaunchable(String packageName) {
        return packageManager.getLaunchIntentForPackage(packageName) != null
                || packageManager.getLeanbackLaunchIntentForPackage(packageName) != null;
    }

    private byte[] icon(String packageName, int size) throws IOException {
        // The key joins the package and the size, for example "pkg@96", so each requested size is
        // rendered and cached separately.
        String key = packageName + "@" + size;
        byte[] hit = icons.get(key);
        if (hit != null) return hit;

        Drawable drawable;
        try {
            drawable = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields null instead of an error, and null is never cached, so an
            // app installed later is picked up.
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The drawable is stretched to fill the whole size×size square, whatever its own
        // dimensions are.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] png;
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            png = out.toByteArray();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(out, th);
            }
        }
        out.close();
        // The pixels are released once their PNG copy exists, because the bitmap is not reused.
        bitmap.recycle();
        icons.put(key, png);
        return png;
    }

}
