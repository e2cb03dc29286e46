/*
 * Checks that post returns its event and calls matching handlers by priority, skipping cancelled
 * handlers and exact-type handlers for subclasses.
 */
package io.github.elvirel.kanal

import kotlin.test.*

open class Ping(val n: Int) : Event
class Pong(n: Int) : Ping(n)

class EventBusTest {
    @Test
    fun postCallsMatchingHandlersInPriorityOrder() {
        val bus = EventBus()
        val seen = mutableListOf<String>()
        bus.subscribe(Ping::class.java, 0, false) { seen += "low" }
        bus.subscribe(Ping::class.java, 5, false) { seen += "high" }
        bus.subscribe(Ping::class.java, 0, true) { seen += "exact" }
        bus.subscribe(Ping::class.java, 9, false) { seen += "cancelled" }.cancel()
        val pong = Pong(1)
        assertSame(pong, bus.post(pong))
        // Pong is not exactly Ping, so "exact" is skipped, and "high" (priority 5) runs before
        // "low" (priority 0).
        assertEquals(listOf("high", "low"), seen)
        seen.clear()
        bus.post(Ping(2))
        assertEquals(listOf("high", "low", "exact"), seen)
    }
}
