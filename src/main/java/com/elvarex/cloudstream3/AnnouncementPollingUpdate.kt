package com.elvarex.cloudstream3

import com.elvarex.cloudstream3.utils.Announcement

/**
 * onUpdate from the announcement poller. Enqueues every fresh
 * announcement and attempts to show them.
 */
internal class AnnouncementPollingUpdate(
    private val fresh: List<Announcement>,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        // Appends in received order behind earlier items; an empty list still triggers a show
        // attempt.
        for (ann in fresh) activity.pendingDirectAnnouncements.addLast(ann)
        activity.maybeShowPendingDirectAnnouncement()
    }
}
