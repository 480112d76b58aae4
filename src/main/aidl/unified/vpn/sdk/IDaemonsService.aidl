package unified.vpn.sdk;

import unified.vpn.sdk.DaemonCallback;

/** The binder of DaemonsService: hands a message to the daemon with the given id. */
interface IDaemonsService {
    void sendMessageToDaemon(int id, in Bundle args, DaemonCallback callback);
}
