package io.github.elvirel.kanal.coroutines

/**
 * Controls how a handler behaves if pending from previously processing a posted event when new events are posted while processing.
 */
sealed interface SuspendHandlerBehaviour {
    /**
     * Each posted event will launch its own concurrent handler running in parallel to others.
     */
    data object Parallel : SuspendHandlerBehaviour

    /**
     * If the handler is still busy, discard new events,

     * Enables strict in order processing as handlers won't launch in parallel.
     */
    data object DiscardIfBusy : SuspendHandlerBehaviour

    /**
     * If the handler is busy, replace the latest (non-incoming) event with the incoming one.

     * Enables strict in order processing as handlers won't launch in parallel.
     * Efficiently drops old events.
     */
    data object ReplaceLatest : SuspendHandlerBehaviour
}
