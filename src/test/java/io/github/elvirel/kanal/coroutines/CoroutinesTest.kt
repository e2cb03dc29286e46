package io.github.elvirel.kanal.coroutines

import io.github.elvirel.kanal.EventBus
import io.github.elvirel.kanal.Ping
import io.github.elvirel.kanal.TypedEventBus
import kotlin.test.*
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.*
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.flow.*

class CoroutinesTest {
    private val bus = EventBus()

    @Test
    fun nextEventSkipsEventsThePredicateRejectsAndUnsubscribes() = runBlocking {
        var calls = 0
        val next = async(start = UNDISPATCHED) { TypedEventBus<Ping>(bus).nextEvent<Ping> { calls++; it.n == 2 } }
        bus.post(Ping(1))
        bus.post(Ping(2))
        assertEquals(2, next.await().n)
        bus.post(Ping(3))
        assertEquals(2, calls)
    }

    @Test
    fun nextEventOrNullReturnsNullAfterTimeoutAndUnsubscribes() = runBlocking {
        var calls = 0
        assertNull(bus.nextEventOrNull<Ping>(10.milliseconds) { calls++; true })
        bus.post(Ping(1))
        assertEquals(0, calls)
    }

    @Test
    fun postSuspendPostsInTheGivenContext() = runBlocking {
        var thread = ""
        bus.subscribe(Ping::class.java, 0, false) { thread = Thread.currentThread().name }
        val ping = Ping(1)
        assertSame(ping, bus.postSuspend(ping, Dispatchers.IO))
        assertTrue(thread.startsWith("DefaultDispatcher"), thread)
    }

    @Test
    fun asFlowEmitsPostedEvents() = runBlocking {
        val events = async(start = UNDISPATCHED) { TypedEventBus<Ping>(bus).asFlow<Ping>().take(2).toList() }
        yield() // lets the flow subscribe
        bus.post(Ping(1))
        bus.post(Ping(2))
        assertEquals(listOf(1, 2), events.await().map { it.n })
    }
}
