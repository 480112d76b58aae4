/*
 * Connects UnifiedSDKNotificationService to the same Robolectric DaemonsService, posts bus events
 * and reads back the foreground notification's text. Robolectric's bindService is pointed at this
 * service's binder, so RemoteDaemonService reaches the daemon in-process. The coroutine scope runs
 * on the main looper, so each post also idles that looper to let the message go through. The tests
 * pin which states show text, how traffic samples become totals and speeds, and how an update
 * event reloads a replaced config.
 */
package unified.vpn.sdk

import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnifiedSDKNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(DaemonsService::class.java).create().get()
    /**
     * CONNECTED uses all four size placeholders. DISCONNECTING and CONNECTING_CREDENTIALS have no
     * entry.
     */
    private val config = SdkNotificationConfig(
        "vpn",
        android.R.drawable.stat_sys_download,
        "VPN",
        mapOf(
            VpnState.IDLE to "idle",
            VpnState.CONNECTING_VPN to "connecting",
            VpnState.CONNECTED to "%s %s %s/s %s/s",
        )
    )
    private val configSource = UnifiedSdkConfigSource(config)
    private val eventBus = EventBus()
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        // Without this, bindService would not connect, and every send would wait on the remote
        // flow forever.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DaemonsService::class.java),
            service.onBind(null)
        )
        val delegate = DefaultNotificationDelegate()
        // One DefaultNotificationDelegate fills both delegate parameters. The instance is not
        // kept, so the tests reach it only through eventBus.
        UnifiedSDKNotificationService(
            app, eventBus, configSource, delegate, delegate, RemoteDaemonService(app), scope
        )
    }

    @After
    fun cancelScope() = scope.cancel()

    /**
     * The default zero idle still runs every task that is already due on the main looper,
     * including the coroutine that sends the notification.
     */
    private fun post(event: Any, idle: Duration = Duration.ZERO) {
        eventBus.post(event)
        shadowOf(Looper.getMainLooper()).idleFor(idle)
    }

    private fun text() = shadowOf(service).lastForegroundNotification
        ?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun stateEventsShowTheirMessages() {
        // DISCONNECTING as the first event puts nothing in foreground.
        post(VpnStateEvent(VpnState.DISCONNECTING))
        assertNull(shadowOf(service).lastForegroundNotification)

        // The map has no CONNECTING_CREDENTIALS entry, yet the expected text is the CONNECTING_VPN
        // message.
        post(VpnStateEvent(VpnState.CONNECTING_CREDENTIALS))
        assertEquals("connecting", text())
        assertEquals(
            "VPN",
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        )

        // No foreground service is listed, so the daemon stops after 2 s; IDLE resets it.
        post(VpnStateEvent(VpnState.CONNECTED), Duration.ofSeconds(2))
        // No traffic has been posted, so all four values format as "0 B".
        assertEquals("0 B 0 B 0 B/s 0 B/s", text())
        post(VpnStateEvent(VpnState.DISCONNECTING))
        assertEquals("0 B 0 B 0 B/s 0 B/s", text())
        post(VpnStateEvent(VpnState.IDLE))
        assertEquals("idle", text())
    }

    @Test
    fun trafficSamplesSetTotalsAndSpeedsThatTheLoopRefreshes() {
        // Listing the service keeps the daemon taking notifications after its 2 s check.
        listServiceInForeground(app)
        post(VpnStateEvent(VpnState.CONNECTED), Duration.ofSeconds(2))
        // The first sample sets the baseline. Three seconds later, the next one gives (9,000 −
        // 3,000) / 3 = 2,000 rx and (4,000 − 1,000) / 3 = 1,000 tx bytes per second.
        post(VpnTrafficEvent(3_000, 1_000), Duration.ofSeconds(3))
        post(VpnTrafficEvent(9_000, 4_000), Duration.ofMillis(500))
        // Less than 1 s after the last accepted sample: dropped.
        post(VpnTrafficEvent(90_000, 90_000))

        // CONNECTED started the 2 s loop: no further state event is needed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("9.0 kB 4.0 kB 2.0 kB/s 1.0 kB/s", text())

        // Since the sample accepted 1.5 s earlier, rx grew 12,000 bytes and tx 2,000. The expected
        // speeds equal these rises over one whole second.
        post(VpnTrafficEvent(21_000, 6_000), Duration.ofSeconds(2))
        assertEquals("21 kB 6.0 kB 12 kB/s 2.0 kB/s", text())
    }

    @Test
    fun updateEventResendsTheNewConfigAndResetsTheDaemonWhileIdle() {
        // After IDLE and 2 s with no listed service, the daemon no longer takes notifications
        // unless a message resets it.
        post(VpnStateEvent(VpnState.IDLE), Duration.ofSeconds(2))
        // The new config replaces the title and leaves only an IDLE message.
        configSource.config = config.copy(title = "New VPN", messages = mapOf(VpnState.IDLE to "off"))

        // The expected new title and "off" text show that the service loads the config again and
        // that the daemon takes this notification while the state is IDLE.
        post(NotificationUpdateEvent())
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("New VPN", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("off", text())
    }
}

/** Android lists the DaemonsService in foreground, so the daemon keeps taking notifications. */
internal fun listServiceInForeground(context: Context) {
    val running = ActivityManager.RunningServiceInfo()
    running.service = ComponentName(context, DaemonsService::class.java)
    running.foreground = true
    // This replaces the whole running-service list that the shadow ActivityManager reports, so
    // only DaemonsService is listed, and as a foreground service.
    shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
}
