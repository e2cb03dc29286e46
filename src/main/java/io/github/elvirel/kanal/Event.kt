package io.github.elvirel.kanal

/** Anything posted on an [EventBus]; callers' own event classes implement it. */
interface Event
