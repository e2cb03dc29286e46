package io.github.elvirel.kanal.coroutines

import io.github.elvirel.kanal.Event
import io.github.elvirel.kanal.EventBus
import io.github.elvirel.kanal.Subscription
import io.github.elvirel.kanal.TypedEventBus
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends until the next [T] that satisfies [predicate] is published.
 */
public suspend inline fun <reified T : Event> EventBus.nextEvent(
  priority: Int = 0,
  noinline predicate: (T) -> Boolean = { true },
): T {
  var subscription: Subscription? = null
  try {
    return suspendCancellableCoroutine { cont ->
      // Guards against resuming twice when several matching events arrive concurrently
      val claimed = AtomicBoolean(false)
      // The predicate runs before the claim, so events it rejects never use up the single resume and
      // may be checked on several threads at once.
      val handler: (T) -> Unit = { event ->
        if (predicate(event) && claimed.compareAndSet(false, true)) {
          cont.resume(event)
        }
      }

      // Because T is reified, this cast is checked at runtime: an event that is not a T throws instead
      // of reaching the predicate.
      val sub = subscribe(T::class.java, priority, false) { e ->
        handler(e as T)
      }
      subscription = sub

      // withTimeoutOrNull in nextEventOrNull cancels this coroutine on expiry, so a timeout also
      // removes the subscription here.
      cont.invokeOnCancellation {
        sub.cancel()
      }
    }
  } finally {
    // Once nextEvent has its event (or is cancelled), its handler is no longer subscribed.
    subscription?.cancel()
  }
}

/**
 * Suspends until the next [T] that satisfies [predicate] is published.
 */
public suspend inline fun <reified T : Event> TypedEventBus<in T>.nextEvent(
  priority: Int = 0,
  noinline predicate: (T) -> Boolean = { true },
): T {
  return delegate.nextEvent(priority, predicate)
}

/**
 * Like [nextEvent], but returns null if no matching event arrives within [timeout].
 */
public suspend inline fun <reified T : Event> EventBus.nextEventOrNull(
  timeout: Duration,
  priority: Int = 0,
  noinline predicate: (T) -> Boolean = { true },
): T? = withTimeoutOrNull(timeout) { nextEvent(priority, predicate) }

/**
 * Like [nextEvent], but returns null if no matching event arrives within [timeout].
 */
public suspend inline fun <reified T : Event> TypedEventBus<in T>.nextEventOrNull(
  timeout: Duration,
  priority: Int = 0,
  noinline predicate: (T) -> Boolean = { true },
): T? {
  return delegate.nextEventOrNull(timeout, priority, predicate)
}
