/*
 * Delegates every list call to an inner list. withLock runs an action while holding the list
 * object's own monitor.
 */
package com.elvarex.cloudstream3

/** A list that callers read and change inside [withLock], so no one sees it half changed. */
class LockedList<T>(private val items: MutableList<T> = ArrayList()) : MutableList<T> by items {
    fun <R> withLock(action: () -> R): R = synchronized(this) { action() }
}
