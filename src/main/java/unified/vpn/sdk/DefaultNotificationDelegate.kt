/*
 * Turns the config, the VPN state and four byte counts into an ongoing, low-importance
 * notification, filling the state's text with short human-readable sizes.
 */
package unified.vpn.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.text.format.Formatter

/**
 * Builds an ongoing notification with the config's icon, title and the state's message.
 */
class DefaultNotificationDelegate : NotificationDelegate {

    override fun create(
        context: Context,
        config: SdkNotificationConfig,
        state: VpnState,
        trafficRx: Long,
        trafficTx: Long,
        rxSpeed: Long,
        txSpeed: Long,
        fallback: NotificationDelegate,
    ): Notification {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every build because creating a channel that already exists does not fail.
        manager.createNotificationChannel(
            NotificationChannel(config.channelId, config.title, NotificationManager.IMPORTANCE_LOW)
        )
        // The order must match the format in SdkNotificationConfig: total rx, total tx, rx per
        // second, then tx per second. For example, 9000 becomes "9.0 kB".
        val sizes = longArrayOf(trafficRx, trafficTx, rxSpeed, txSpeed)
            .map { Formatter.formatShortFileSize(context, it) }
        // A state with no entry gets empty text. A message with fewer placeholders, such as
        // "idle", ignores the extra size arguments and comes out unchanged.
        val message = config.messages[state].orEmpty().format(*sizes.toTypedArray())
        return Notification.Builder(context, config.channelId)
            .setSmallIcon(config.icon)
            .setContentTitle(config.title)
            .setContentText(message)
            .setOngoing(true)
            .build()
    }
}
