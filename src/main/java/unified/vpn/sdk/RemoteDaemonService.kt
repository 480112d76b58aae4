/*
 * Binds DaemonsService as soon as it is constructed and keeps the current binder proxy in a state
 * flow. Senders suspend on that flow, so a message sent before the connection exists is delivered
 * once the service binds instead of being lost.
 */
package unified.vpn.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Binds [DaemonsService] and sends messages to its daemons through [IDaemonsService].
 */
class RemoteDaemonService(context: Context) {
    /**
     * Holds null until onServiceConnected and again after a disconnect; any non-null value is the
     * proxy that sends use.
     */
    private val remote = MutableStateFlow<IDaemonsService?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            remote.value = IDaemonsService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Sends made after a disconnect wait here until the system reconnects the service.
            remote.value = null
        }
    }

    init {
        context.bindService(
            Intent(context, DaemonsService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Waits until [DaemonsService] is bound, then hands it the message for daemon [id].
     */
    suspend fun sendMessageToDaemon(id: Int, args: Bundle, callback: DaemonCallback) {
        // When the service is already bound, first returns the current proxy at once and does not
        // suspend.
        remote.filterNotNull().first().sendMessageToDaemon(id, args, callback)
    }
}
