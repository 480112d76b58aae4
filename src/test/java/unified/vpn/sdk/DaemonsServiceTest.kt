/*
 * Drives DaemonsService through its own binder under Robolectric, sending notification messages to
 * daemon 512 and checking the shadow service's foreground state. The tests pin these daemon rules:
 * a notification puts the service in foreground with id 3333, and a null one takes it out. Two
 * seconds after a notification, if the service is not listed as running in foreground, later
 * notifications are ignored until a message carries reset. While the service is listed,
 * notifications keep being shown.
 */
package unified.vpn.sdk

import android.app.Notification
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaemonsServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs onCreate, so the daemon has started before any test sends it a message.
     */
    private val service = Robolectric.buildService(DaemonsService::class.java).create().get()
    private val remote = IDaemonsService.Stub.asInterface(service.onBind(null))
    private val callback = object : DaemonCallback.Stub() {
        override fun onComplete(props: Bundle?) {}
    }

    private fun notification(title: String) =
        Notification.Builder(app, "vpn").setContentTitle(title).build()

    private fun send(notification: Notification?, reset: Boolean = false) {
        val args = Bundle()
        // The daemon reads these two keys. A null notification still goes in under its key, which
        // is what stops foreground.
        args.putParcelable("arg:notification", notification)
        args.putBoolean("reset", reset)
        // The binder lives in the same process, so this calls the stub directly and returns after
        // the daemon has handled the message.
        remote.sendMessageToDaemon(512, args, callback)
    }

    private fun shown() = shadowOf(service).lastForegroundNotification

    @Test
    fun notificationPutsServiceInForegroundAndItsAbsenceLeaves() {
        val first = notification("first")
        send(first)
        assertSame(first, shown())
        assertEquals(3333, shadowOf(service).lastForegroundNotificationId)

        send(null)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun serviceNotListedInForegroundAfterTwoSecondsStopsTriesUntilReset() {
        send(notification("first"))
        // Moving the main looper 2 s forward runs the daemon's delayed foreground check while no
        // service is listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        send(notification("ignored"))
        assertEquals("first", shown().extras.getString(Notification.EXTRA_TITLE))

        val afterReset = notification("after reset")
        send(afterReset, reset = true)
        assertSame(afterReset, shown())
    }

    @Test
    fun serviceListedInForegroundKeepsShowingNotifications() {
        // The listing has to exist before the 2 s check runs, or the daemon would stop taking
        // notifications.
        listServiceInForeground(service)

        send(notification("first"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val second = notification("second")
        send(second)
        assertSame(second, shown())
    }
}
