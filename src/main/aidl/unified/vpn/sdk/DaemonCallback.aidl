package unified.vpn.sdk;

/** Told by a daemon when it has handled a message. */
interface DaemonCallback {
    void onComplete(in Bundle props);
}
