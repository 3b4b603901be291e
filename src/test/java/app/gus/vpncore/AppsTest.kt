/* The apps channel: other apps that may use the network, and their icons. */
package app.gus.vpncore

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    /**
     * Each test gets a fresh host, closed after the test, and packages is the shadow package
     * manager that apps are installed into.
     */
    private val host = Host()
    private val packages = shadowOf(host.app.packageManager)

    @After
    fun close() = host.close()

    private fun call(method: String, arguments: Any? = null) = host.call(method, arguments, "gus.vpn_core/apps")

    /**
     * By default an app requests INTERNET with it granted and has no flags, so it counts as a
     * non-system app that uses the network.
     */
    private fun install(name: String, label: String, grant: Int = PackageInfo.REQUESTED_PERMISSION_GRANTED, flags: Int = 0) =
        packages.installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(grant)
            applicationInfo = ApplicationInfo().also { it.packageName = name; it.nonLocalizedLabel = label; it.flags = flags }
        })

    @Test
    fun listsOtherNetworkAppsByLabel() {
        // Five apps are installed: a system app, a blank label, a lower-case label, and p.offline,
        // whose INTERNET request is not granted.
        install("p.zoom", "Zoom")
        install("p.beta", "beta")
        install("p.alpha", "Alpha", flags = ApplicationInfo.FLAG_SYSTEM)
        install("p.blank", " ")
        install("p.offline", "Offline", grant = 0)
        // Only p.beta gets a launcher activity, so it is the only app expected with isLaunchable
        // true.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("p.beta")
        packages.addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().also { it.packageName = "p.beta"; it.name = "p.beta.Main" }
        })
        val apps = (call("list").value as List<*>).map { app ->
            (app as Map<*, *>).let { "${it["packageName"]} ${it["label"]} ${it["isSystem"]} ${it["isLaunchable"]}" }
        }
        // p.offline is missing from the list, and the blank label falls back to the package name.
        // The order Alpha, beta, p.blank, Zoom means labels are compared without regard to case.
        val expected = listOf("p.alpha Alpha true false", "p.beta beta false true", "p.blank p.blank false false", "p.zoom Zoom false false")
        assertEquals(expected, apps)
    }

    @Test
    fun iconIsCachedPngPerSize() {
        // The icon is set without installing the package, and the drawable is enough for the icon
        // call to render.
        packages.setApplicationIcon("p.app", ColorDrawable(0xFF00FF00.toInt()))
        fun icon(size: Int?) = call("icon", mapOf("packageName" to "p.app", "size" to size)).value as ByteArray
        val png = icon(null)
        // Bytes 1 to 3 of any PNG file spell "PNG".
        assertEquals("PNG", String(png, 1, 3))
        // With no size, the icon is 96 pixels wide. The same array instance coming back for an
        // explicit 96 shows the result is cached per size.
        assertSame(png, icon(96))
        assertEquals(listOf(96, 48), listOf(png, icon(48)).map { BitmapFactory.decodeByteArray(it, 0, it.size).width })
        val unknown = call("icon", mapOf("packageName" to "p.none"))
        // An unknown package gets a finished answer with no value and no error.
        assertTrue(unknown.done && unknown.code == null && unknown.value == null)
        // A size that is not a number gives the error code "unknown".
        assertEquals("unknown", call("icon", mapOf("packageName" to "p.app", "size" to "big")).code)
        assertTrue(call("nope").notImplemented)
    }
}
