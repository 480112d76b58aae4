/*
 * Delivers each event synchronously, on the posting thread, to listeners in the order they
 * registered. The copy-on-write list lets register run during a post; a listener registered twice
 * gets every event twice.
 */
package unified.vpn.sdk

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands every posted event to each registered [BusListener].
 */
class EventBus {
    private val listeners = CopyOnWriteArrayList<BusListener>()

    fun register(listener: BusListener) {
        listeners.add(listener)
    }

    fun post(event: Any) {
        listeners.forEach { it.onReceiveEvent(event) }
    }
}

/**
 * Receives the events posted on an [EventBus].
 */
interface BusListener {
    fun onReceiveEvent(event: Any)
}
