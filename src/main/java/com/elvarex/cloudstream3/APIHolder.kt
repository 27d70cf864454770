/*
 * Holds the one provider list that plugin loading and the licence filter both edit.
 */
package com.elvarex.cloudstream3

object APIHolder {
    /** The loaded providers; PluginManager adds them, the licence filter narrows them. */
    val apis = LockedList<MainAPI>()
}
