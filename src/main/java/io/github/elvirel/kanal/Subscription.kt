package io.github.elvirel.kanal

/**
 * Handle to a subscribed handler; [cancel] removes it, so later posts no longer reach it.
 */
fun interface Subscription {
    fun cancel()
}
