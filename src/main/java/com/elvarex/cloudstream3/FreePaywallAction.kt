package com.elvarex.cloudstream3

/**
 * Runs after the free paywall: shows the pending trial welcome, the
 * on-open announcement and the queued direct announcements.
 */
internal class FreePaywallAction(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Order is trial welcome, then the on-open announcement, then the queued direct
        // announcements.
        activity.maybeShowPendingTrialWelcome()
        activity.showOnOpenAnnouncementIfAny()
        activity.maybeShowPendingDirectAnnouncement()
    }
}
