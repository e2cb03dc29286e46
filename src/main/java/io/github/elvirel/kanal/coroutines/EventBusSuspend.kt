package io.github.elvirel.kanal.coroutines

import io.github.elvirel.kanal.Event
import io.github.elvirel.kanal.EventBus
import io.github.elvirel.kanal.Subscription
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun <T : Event> EventBus.postSuspend(
    event: T,
    context: CoroutineContext = EmptyCoroutineContext
): T {
    // Post runs in the given context; the default keeps the caller's context.
    return withContext(context) {
        post(event)
    }
}

/** Runs [handler] in [scope] for posted [T]s as [behaviour] says; cancelling the result stops it. */
inline fun <reified T : Event> EventBus.subscribeSuspend(
    scope: CoroutineScope,
    behaviour: SuspendHandlerBehaviour,
    priority: Int = 0,
    noinline handler: suspend (T) -> Unit
): Subscription {
    // post only offers the event; a rendezvous takes it only while the handler waits.
    val events = Channel<T>(
        when (behaviour) {
            SuspendHandlerBehaviour.Parallel -> Channel.UNLIMITED
            SuspendHandlerBehaviour.DiscardIfBusy -> Channel.RENDEZVOUS
            SuspendHandlerBehaviour.ReplaceLatest -> Channel.CONFLATED
        }
    )
    // Undispatched, so it already waits for the first event when this returns.
    val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        for (event in events) {
            if (behaviour == SuspendHandlerBehaviour.Parallel) launch { handler(event) } else handler(event)
        }
    }
    val sub = subscribe(T::class.java, priority, false) { events.trySend(it as T) }
    return Subscription { sub.cancel(); job.cancel() }
}
