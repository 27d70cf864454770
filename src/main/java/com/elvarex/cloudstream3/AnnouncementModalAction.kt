package com.elvarex.cloudstream3

/**
 * Runs after the announcement modal: shows the pending trial welcome
 * and the queued direct announcements.
 */
internal class AnnouncementModalAction(private val activity: MainActivity) : Runnable {
    override fun run() {
        // The trial welcome is attempted before any queued direct announcement.
        activity.maybeShowPendingTrialWelcome()
        activity.maybeShowPendingDirectAnnouncement()
    }
}
