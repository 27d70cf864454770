package com.elvarex.cloudstream3

/**
 * Runs after the trial welcome dialog and continues with the
 * engagement modals.
 */
internal class TrialWelcomeDialogAction(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Engagement modals follow only once the welcome dialog has run this action.
        activity.maybeShowEngagementModals()
    }
}
