package io.github.elvirel.kanal

/** Handle to a subscribed handler; [cancel] removes it. */
fun interface Subscription {
    fun cancel()
}
