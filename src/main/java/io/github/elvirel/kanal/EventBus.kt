package io.github.elvirel.kanal

/**
 * Calls the handlers subscribed to a posted event's type (or, unless exactType, a supertype of it) on
 * the posting thread, highest priority first, equal ones in the order they subscribed.
 */
class EventBus {
    private class Entry(val type: Class<out Event>, val priority: Int, val exactType: Boolean, val handler: (Event) -> Unit)

    // Replaced whole on each change, so posts from several threads read a snapshot and take no lock.
    @Volatile
    private var entries = emptyList<Entry>()

    fun subscribe(type: Class<out Event>, priority: Int, exactType: Boolean, handler: (Event) -> Unit): Subscription {
        val entry = Entry(type, priority, exactType, handler)
        synchronized(this) { entries = (entries + entry).sortedByDescending { it.priority } }
        return Subscription { synchronized(this) { entries = entries - entry } }
    }

    fun <T : Event> post(event: T): T {
        for (entry in entries) {
            if (if (entry.exactType) entry.type == event.javaClass else entry.type.isInstance(event)) entry.handler(event)
        }
        return event
    }
}
