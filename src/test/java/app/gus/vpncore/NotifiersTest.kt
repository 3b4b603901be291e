/* ReleaseNotifier and RefusalNotifier: what is posted, what is remembered, and their guards. */
package app.gus.vpncore

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifiersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the notification manager lets each test read what was posted and turn
     * notifications off.
     */
    private val shadow = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Reads the "notified" keys that the notifier reports through request().
     */
    private fun told(notifier: ReleaseNotifier): List<String> =
        notifier.request().getJSONArray("notified").let { a -> List(a.length()) { a.getString(it) } }

    private fun assertPosted(id: Int, title: String, text: String?) {
        val extras = shadow.getNotification(id).extras
        assertEquals(title, extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        assertEquals(text, extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    @Test
    fun releaseNoticeFillsEveryVersionMarkAndRemembersItsKey() {
        // Both {version} marks in the title are filled. Required notices use their own title and
        // text, and d1 starts out as already dismissed.
        val notifier = ReleaseNotifier(app, JSONObject("""{"title":"v{version} and {version}","text":"new",""" +
            """"requiredTitle":"Need {version}","requiredText":"must","dismissed":["d1"]}"""))
        assertEquals(listOf("d1"), told(notifier))
        notifier.notify(JSONObject("""{"key":"k1","version":"2.0"}"""))
        assertPosted(ReleaseNotifier.NOTIFICATION_ID, "v2.0 and 2.0", "new")
        assertEquals(listOf("d1", "k1"), told(notifier))
        // The required notice replaces the earlier one under the same id. Its key k2 takes k1's
        // place, so only d1 and k2 remain.
        notifier.notify(JSONObject("""{"key":"k2","version":"3","required":true}"""))
        assertPosted(ReleaseNotifier.NOTIFICATION_ID, "Need 3", "must")
        assertEquals(listOf("d1", "k2"), told(notifier))
    }

    @Test
    fun releaseNoticeWithoutKeyTitleOrPermissionIsNeitherPostedNorRemembered() {
        val notifier = ReleaseNotifier(app, JSONObject("""{"title":"v{version}"}"""))
        // A notice without a key is skipped, as is one from a configuration without a title, and
        // nothing is posted while notifications are off.
        notifier.notify(JSONObject("""{"version":"1"}"""))
        ReleaseNotifier(app, JSONObject("""{"text":"t"}""")).notify(JSONObject("""{"key":"k","version":"1"}"""))
        shadow.setNotificationsEnabled(false)
        notifier.notify(JSONObject("""{"key":"k","version":"1"}"""))
        assertTrue(shadow.allNotifications.isEmpty())
        // With no dismissed list and nothing posted, the notified list stays empty.
        assertEquals(listOf<String>(), told(notifier))
    }

    @Test
    fun refusalNoticeNeedsOptionsKeyTitleAndPermission() {
        // The "empty" notice has a blank title and "short" has no text, so they test the title
        // guard and a missing text.
        val notifier = RefusalNotifier(app, JSONObject("""{"notices":{"banned":{"title":"Banned","text":"Call us"},""" +
            """"empty":{"title":"","text":"t"},"short":{"title":"Ended"}}}"""))
        // A null configuration, an empty one, an unknown refusal key and a blank title each post
        // nothing.
        RefusalNotifier(app, null).notify("banned")
        RefusalNotifier(app, JSONObject()).notify("banned")
        notifier.notify("other")
        notifier.notify("empty")
        shadow.setNotificationsEnabled(false)
        notifier.notify("banned")
        assertTrue(shadow.allNotifications.isEmpty())
        shadow.setNotificationsEnabled(true)
        notifier.notify("banned")
        assertPosted(RefusalNotifier.NOTIFICATION_ID, "Banned", "Call us")
        notifier.notify("short")
        // The short notice replaces Banned under the same id, and its missing text reads back as
        // null.
        assertPosted(RefusalNotifier.NOTIFICATION_ID, "Ended", null)
    }
}
