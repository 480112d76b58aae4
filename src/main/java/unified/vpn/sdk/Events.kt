package unified.vpn.sdk

/**
 * The VPN changed to [vpnState].
 */
class VpnStateEvent(val vpnState: VpnState)

/**
 * Total bytes received ([rx]) and sent ([tx]) so far.
 */
class VpnTrafficEvent(val rx: Long, val tx: Long)

/**
 * Asks for the notification to be built and sent again.
 */
class NotificationUpdateEvent
