package io.github.elvirel.kanal

/**
 * Calls the handlers subscribed to a posted event's type on the posting thread, highest priority
 * first. Subscribing, cancelling and posting are safe from several threads at once.
 */
class EventBus {
    private class Entry(val type: Class<out Event>, val priority: Int, val exactType: Boolean, val handler: (Event) -> Unit)

    // Replaced whole on every change, so a post iterates a snapshot and holds no lock.
    @Volatile
    private var entries = emptyList<Entry>()

    /**
     * Subscribes [handler] to events of [type], or of its subtypes too unless [exactType].
     * Equal priorities are called in the order they subscribed.
     */
    fun subscribe(type: Class<out Event>, priority: Int, exactType: Boolean, handler: (Event) -> Unit): Subscription {
        val entry = Entry(type, priority, exactType, handler)
        synchronized(this) { entries = (entries + entry).sortedByDescending { it.priority } }
        return Subscription { synchronized(this) { entries = entries - entry } }
    }

    fun <T : Event> post(event: T): T {
        for (entry in entries) {
            if (if (entry.exactType) entry.type == event.javaClass else entry.type.isInstance(event)) {
                entry.handler(event)
            }
        }
        return event
    }
}
