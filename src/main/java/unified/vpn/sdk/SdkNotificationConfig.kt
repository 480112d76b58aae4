package unified.vpn.sdk

/**
 * What the VPN notification shows.
 *
 * @param channelId notification channel.
 * @param icon drawable id of the small icon.
 * @param title notification title.
 * @param messages text for each state: a format taking total rx, total tx, rx/s and tx/s, each a
 * short size such as "2.0 kB".
 */
data class SdkNotificationConfig(
    val channelId: String,
    val icon: Int,
    val title: String,
    val messages: Map<VpnState, String>,
)
