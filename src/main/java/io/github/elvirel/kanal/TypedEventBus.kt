package io.github.elvirel.kanal

/** An [EventBus] meant for events of type [T]. */
class TypedEventBus<T : Event>(val delegate: EventBus)
