/*
 * Hands out the current config. @Volatile makes a replacement visible to the next load on any
 * thread.
 */
package unified.vpn.sdk

/**
 * Holds the notification config that the app gives it; the app may replace [config] at any time.
 */
class UnifiedSdkConfigSource(@Volatile var config: SdkNotificationConfig) {

    fun loadNotification(): SdkNotificationConfig = config
}
