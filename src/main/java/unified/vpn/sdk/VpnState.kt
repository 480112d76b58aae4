/*
 * The VPN states, which also serve as the keys of the notification message map.
 */
package unified.vpn.sdk

/**
 * States of the VPN connection.
 */
enum class VpnState {
    IDLE,
    CONNECTING_PERMISSIONS,
    CONNECTING_CREDENTIALS,
    CONNECTING_VPN,
    CONNECTED,
    DISCONNECTING,
}
