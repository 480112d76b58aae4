/*
 * Declares the one build call: given the config, the state, total bytes and bytes per second,
 * return the notification to show.
 */
package unified.vpn.sdk

import android.app.Notification
import android.content.Context

/**
 * Builds the VPN notification. An app's own delegate may hand a state it does not handle to
 * [fallback].
 */
interface NotificationDelegate {
    fun create(
        context: Context,
        config: SdkNotificationConfig,
        state: VpnState,
        trafficRx: Long,
        trafficTx: Long,
        rxSpeed: Long,
        txSpeed: Long,
        fallback: NotificationDelegate,
    ): Notification
}
