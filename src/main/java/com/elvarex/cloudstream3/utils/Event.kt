/*
 * Implements a small thread-safe observer list.
 */
package com.elvarex.cloudstream3.utils

/** A value pushed to every observer registered with +=. */
class Event<T> {
    /**
     * A set, so adding the same lambda instance twice keeps it only once, and removal needs that
     * same instance.
     */
    private val observers = mutableSetOf<(T) -> Unit>()

    operator fun plusAssign(observer: (T) -> Unit) {
        synchronized(observers) { observers += observer }
    }

    operator fun minusAssign(observer: (T) -> Unit) {
        synchronized(observers) { observers -= observer }
    }

    operator fun invoke(value: T) {
        // Observers are copied under the lock and called outside it, so one observer can add or
        // remove others; those changes affect only later calls.
        synchronized(observers) { observers.toList() }.forEach { it(value) }
    }
}
