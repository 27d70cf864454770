package com.elvarex.cloudstream3

/**
 * Shows the engagement modals when the engagement flow starts.
 */
internal class EngagementFlowAction(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Same entry point that TrialWelcomeDialogAction uses after the welcome dialog.
        activity.maybeShowEngagementModals()
    }
}
