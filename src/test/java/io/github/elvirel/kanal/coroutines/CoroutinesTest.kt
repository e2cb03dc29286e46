/*
 * Tests the coroutine helpers against one shared EventBus, each test posting Ping events and
 * asserting on what handlers, awaited results or flows receive.
 */
package io.github.elvirel.kanal.coroutines

import io.github.elvirel.kanal.EventBus
import io.github.elvirel.kanal.Ping
import io.github.elvirel.kanal.TypedEventBus
import io.github.elvirel.kanal.coroutines.SuspendHandlerBehaviour.*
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
        // Undispatched, so the wait is in place before the posts below; calls counts how often the
        // predicate runs.
        val next = async(start = UNDISPATCHED) { TypedEventBus<Ping>(bus).nextEvent<Ping> { calls++; it.n == 2 } }
        bus.post(Ping(1))
        bus.post(Ping(2))
        assertEquals(2, next.await().n)
        bus.post(Ping(3))
        // Two calls show that Ping(3) never reached the predicate, so the subscription ended after
        // the match.
        assertEquals(2, calls)
    }

    @Test
    fun nextEventOrNullReturnsNullAfterTimeoutAndUnsubscribes() = runBlocking {
        var calls = 0
        assertNull(bus.nextEventOrNull<Ping>(10.milliseconds) { calls++; true })
        bus.post(Ping(1))
        // Zero calls show that nothing stays subscribed once the timeout has returned null.
        assertEquals(0, calls)
    }

    @Test
    fun postSuspendPostsInTheGivenContext() = runBlocking {
        var thread = ""
        bus.subscribe(Ping::class.java, 0, false) { thread = Thread.currentThread().name }
        val ping = Ping(1)
        assertSame(ping, bus.postSuspend(ping, Dispatchers.IO))
        // Handlers run on the posting thread, so this name shows that post ran on a Dispatchers.IO
        // thread.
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

    @Test
    fun subscribeSuspendTreatsEventsPostedWhileBusyAsItsBehaviourSays() = runBlocking {
        // Ping(1) holds the handler until release; Parallel finishes 2 to 4 first, DiscardIfBusy
        // drops them because nothing waits on the rendezvous, and ReplaceLatest keeps only the
        // last one, 4.
        for ((behaviour, expected) in listOf(Parallel to listOf(2, 3, 4, 1), DiscardIfBusy to listOf(1), ReplaceLatest to listOf(1, 4))) {
            val finished = mutableListOf<Int>()
            val (busy, release, done) = List(3) { Job() }
            val sub = bus.subscribeSuspend<Ping>(this, behaviour) {
                if (it.n == 1) {
                    busy.complete()
                    release.join()
                }
                finished += it.n
                if (finished.size == expected.size) done.complete()
            }
            bus.post(Ping(1))
            busy.join()
            for (n in 2..4) bus.post(Ping(n))
            yield() // lets Parallel start the handlers of 2 to 4 while 1 is held
            release.complete()
            // done completes once finished reaches the expected count; the timeout keeps a
            // miscount from hanging the test.
            withTimeout(1.minutes) { done.join() }
            sub.cancel()
            assertEquals(expected, finished, "$behaviour")
        }
    }
}
