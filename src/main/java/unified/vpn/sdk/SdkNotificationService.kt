/*
 * Moves the given service into the foreground with a notification read from a Bundle message, or
 * out of the foreground when the message carries none. After each foreground start it schedules
 * one delayed check on the main thread. If no running DaemonsService is in foreground by then, or
 * startForeground throws, later foreground requests are ignored until a message sets the reset
 * flag. handleMessage and that coroutine share shouldStartForeground and checkServiceJob.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.content.Context
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Daemon that keeps the service in foreground with the notification it receives.
 */
class SdkNotificationService : Daemon {
    companion object {
        const val ARG_NOTIFICATION = "arg:notification"

        /**
         * Wait before the foreground check, in milliseconds.
         */
        const val DELAY_MS = 2000L
        const val NOTIFICATION_DAEMON_ID = 512
        const val RESET = "reset"
    }

    /**
     * The coroutine clears this when it finishes, so a later foreground start can schedule a new
     * check.
     */
    private var checkServiceJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Once false, it stays false until a message with RESET set to true arrives.
     */
    private var shouldStartForeground = true

    override val id: Int
        get() = NOTIFICATION_DAEMON_ID

    override fun start(context: Context) {
        // noop
    }

    override fun stop() {
        // noop
    }

    override fun handleMessage(service: Service, args: Bundle, callback: DaemonCallback) {
        val notification: Notification? = args.getParcelableCompat(ARG_NOTIFICATION, Notification::class.java)
        // A missing key reads as false, so only an explicit flag re-enables foreground starts.
        val reset = args.getBoolean(RESET)
        if (reset) {
            shouldStartForeground = true
        }
        try {
            if (shouldStartForeground) {
                if (notification != null) {
                    service.startForeground(UnifiedSDKNotificationService.NOTIFICATION_ID_STATE, notification)
                    // The check is true for both a null job and a finished job, so at most one
                    // check runs at a time. Repeated messages within 2000 ms do not stack checks.
                    if(checkServiceJob?.isActive != true) {
                        checkServiceJob = scope.launch {
                            delay(DELAY_MS)
                            if (!isServiceAlive(service, DaemonsService::class.java)) {
                                shouldStartForeground = false
                            }
                            checkServiceJob = null
                        }
                    }
                } else {
                    // This runs only while foreground starts are still enabled.
                    service.stopForeground(true)
                }
            }
        } catch (e: Exception) {
            // Any failure turns off further foreground attempts until a reset.
            shouldStartForeground = false
            e.printStackTrace()
        }
    }

    // True if any running instance of the service class is in foreground
    @SuppressLint("ServiceCast")
    private fun isServiceAlive(context: Context, serviceClass: Class<out Service>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == serviceClass.name && it.foreground
        }
    }
}
