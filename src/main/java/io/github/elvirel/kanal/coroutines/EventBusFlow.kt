/*
 * Adapts bus subscriptions into flows: each collection subscribes for T and forwards posted events
 * until the collector stops.
 */
package io.github.elvirel.kanal.coroutines

import io.github.elvirel.kanal.Event
import io.github.elvirel.kanal.EventBus
import io.github.elvirel.kanal.TypedEventBus
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

inline fun <reified T : Event> EventBus.asFlow(priority: Int = 0): Flow<T> =
        callbackFlow {
            // trySend never blocks post; once callbackFlow's default buffer is full, further
            // events are dropped.
            val sub = subscribe(T::class.java, priority, false) { trySend(it as T) }
            // Cancels the bus subscription when collection ends.
            awaitClose { sub.cancel() }
        }

inline fun <reified T : Event> TypedEventBus<in T>.asFlow(priority: Int = 0): Flow<T> =
        delegate.asFlow(priority)
