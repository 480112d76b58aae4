/*
 * The contract that DaemonsService relies on: it calls start once the service is created, calls
 * stop on destroy, and routes to handleMessage only the messages whose id matches.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.Context
import android.os.Bundle

/**
 * A daemon hosted by [DaemonsService]; it handles the messages sent to its [id].
 */
interface Daemon {
    val id: Int

    fun start(context: Context)

    fun stop()

    fun handleMessage(service: Service, args: Bundle, callback: DaemonCallback)
}
