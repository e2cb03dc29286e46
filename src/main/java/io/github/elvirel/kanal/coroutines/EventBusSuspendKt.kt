package io.github.elvirel.kanal.coroutines

import io.github.elvirel.kanal.Event
import io.github.elvirel.kanal.EventBus
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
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
