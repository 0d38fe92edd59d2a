/*
 * Starts ExamFirebaseMessagingService with intents built like incoming FCM messages and checks the
 * notifications in the shadow NotificationManager. It then starts ExamFirebaseInstanceIDService
 * and checks the token line it logs. push() creates the service, delivers one start command and
 * returns all notifications posted so far.
 */
package co.ixnotor.exam.managers.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.activities.MainActivity
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Job 15: push messages and token refresh. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Returns every notification still posted, so after two pushes a single entry means the second
     * replaced the first.
     */
    private fun push(intent: Intent): List<Notification> {
        Robolectric.buildService(ExamFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    }

    @Test
    fun notificationOpensMainWithData() {
        // notification.title and notification.body form the notification part; other extras such
        // as subject are data.
        val shown = push(Intent().putExtra("notification.title", "New exam").putExtra("notification.body", "Math 2018")
                .putExtra("subject", "1")).single()
        assertEquals("New exam", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Math 2018", shown.extras.getString(Notification.EXTRA_TEXT))
        // The shadow of the tap PendingIntent exposes the intent it will start.
        val tap = shadowOf(shown.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
        assertEquals("1", tap.savedIntent.getStringExtra("subject"))
    }

    @Test
    fun tapOpensWithTheLatestMessagesData() {
        push(Intent().putExtra("notification.title", "First").putExtra("subject", "1"))
        val shown = push(Intent().putExtra("notification.title", "Second").putExtra("subject", "2")).single()
        // Tapping the remaining notification carries the second message's subject, not the
        // first's.
        assertEquals("2", shadowOf(shown.contentIntent).savedIntent.getStringExtra("subject"))
    }

    @Test
    fun dataOnlyMessageShowsNone() {
        // Without a title or body, nothing is posted.
        assertTrue(push(Intent().putExtra("subject", "1")).isEmpty())
    }

    @Test
    fun tokenRefreshLogsTheDeviceToken() {
        Robolectric.buildService(ExamFirebaseInstanceIDService::class.java).create().startCommand(0, 1)
        // The token the service must log is the one FirebaseInstanceId hands out.
        val token = FirebaseInstanceId.getInstance().token!!
        assertEquals("Refreshed token: $token", ShadowLog.getLogsForTag("ExamFirebaseIIDService").single().msg)
    }
}
