/*
 * Each service instance owns one SdkNotificationService daemon. The service starts it after the
 * base onCreate and stops it before the base onDestroy, so the daemon only runs while the service
 * is alive. Every bind returns a new stub that forwards matching messages to that daemon.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Service that hosts the SDK's daemon and hands it the messages sent through [IDaemonsService].
 */
class DaemonsService : Service() {
    private val daemon: Daemon = SdkNotificationService()

    override fun onCreate() {
        super.onCreate()
        daemon.start(this)
    }

    override fun onDestroy() {
        daemon.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder = object : IDaemonsService.Stub() {
        override fun sendMessageToDaemon(id: Int, args: Bundle, callback: DaemonCallback) {
            // A message for any other id is dropped, and its callback is never called.
            if (id == daemon.id) {
                daemon.handleMessage(this@DaemonsService, args, callback)
            }
        }
    }
}
