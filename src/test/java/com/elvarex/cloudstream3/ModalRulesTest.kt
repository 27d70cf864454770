/*
 * Checks the rules behind the app's modals against BackendStandIn. Its start() returns the base
 * URL that setUp hands to JetstreamEndpoints, so AnnouncementManager and FreePaywallManager fetch
 * from it. Each test writes the JSON it needs into the temp directory with serve before calling a
 * manager. Some tests stop the backend partway through to show that the last good result is kept.
 * Seen ids, the paywall's last-shown time and the referral flag are read back through the same
 * Application context the managers write through.
 */
package com.elvarex.cloudstream3

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.ui.settings.ReferralDialog
import com.elvarex.cloudstream3.utils.Announcement
import com.elvarex.cloudstream3.utils.AnnouncementManager
import com.elvarex.cloudstream3.utils.FreePaywallManager
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.jetstream.standin.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.nio.file.Files

/** The rules under the modals: AnnouncementManager, FreePaywallManager, ReferralDialog's flag. */
@RunWith(AndroidJUnit4::class)
class ModalRulesTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own temp directory and its
     * own BackendStandIn.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val data = Files.createTempDirectory("standin").toFile()
    private val standIn = BackendStandIn(data)

    @Before
    fun setUp() {
        // This must run before any refresh, so that the managers fetch the files in data.
        JetstreamEndpoints.setCustomBaseUrl(standIn.start())
    }

    @After
    fun tearDown() {
        standIn.stop()
        data.deleteRecursively()
    }

    /**
     * The file name is the path a manager requests, so rewriting the file changes what the next
     * fetch returns.
     */
    private fun serve(name: String, json: String) = File(data, name).writeText(json)

    @Test
    fun refreshDropsEmptyAnnouncementsSortsNewestFirstAndKeepsTheCacheOnFailure() {
        // The entry "empty" has a blank title and an empty body, so refresh drops it even though
        // its created_at is the newest. The others sort newest first, giving b, c, a. b survives
        // with only a body, so one non-blank field is enough to keep an entry.
        serve(
            "announcements.json",
            """{ "announcements": [
                { "id": "a", "title": "A", "created_at": "2026-12-01T08:00:00Z" },
                { "id": "empty", "title": " ", "body": "", "created_at": "2026-12-09T08:00:00Z" },
                { "id": "b", "body": "only a body", "created_at": "2026-12-03T08:00:00Z" },
                { "id": "c", "title": "C", "created_at": "2026-12-02T08:00:00Z" }
            ] }"""
        )
        assertEquals(listOf("b", "c", "a"), runBlocking { AnnouncementManager.refresh() }.map { it.id })
        standIn.stop()
        // With the backend stopped the fetch fails, and refresh answers with the list cached by
        // the call above rather than an empty one.
        assertEquals(listOf("b", "c", "a"), runBlocking { AnnouncementManager.refresh() }.map { it.id })
    }

    @Test
    fun seenIdsAreTrimmedTo60KeepingTheNewest() {
        val all = (1..61).map { Announcement(id = "d$it", type = "direct", title = "t") }
        all.forEach { AnnouncementManager.markSeen(context, it) }
        // Marking d1 to d61 in order and trimming to 60 evicts the oldest id, d1. So exactly one
        // announcement counts as unseen again, and it is not the last one marked.
        val unseen = AnnouncementManager.newDirect(context, all)
        assertEquals(1, unseen.size)
        assertNotEquals("d61", unseen.single().id)
    }

    @Test
    fun onOpenAndDirectSelectionFollowTypeAndSeenIdsButEveryOpenReturns() {
        // Type and display mode match without regard to case: DIRECT, on_open and On_Open are all
        // recognised.
        val direct = Announcement(id = "d", type = "DIRECT", title = "d")
        val once = Announcement(id = "o", type = "on_open", displayMode = "once", title = "o")
        val every = Announcement(id = "e", type = "On_Open", displayMode = "EVERY_OPEN", title = "e")
        val list = listOf(direct, once, every)
        // Both on-open entries are unseen, so the first in list order, once, wins. direct is never
        // an on-open candidate.
        assertEquals(once, AnnouncementManager.nextOnOpenAnnouncement(context, list))
        assertEquals(listOf(direct), AnnouncementManager.newDirect(context, list))

        listOf(direct, once, every).forEach { AnnouncementManager.markSeen(context, it) }
        // Once all three are seen, the once entry is skipped, but the EVERY_OPEN entry is still
        // offered.
        assertEquals(every, AnnouncementManager.nextOnOpenAnnouncement(context, list))
        assertEquals(emptyList<Announcement>(), AnnouncementManager.newDirect(context, list))
    }

    @Test
    fun paywallIntervalIsClampedAndTheCachedConfigServesWhenTheServerFails() {
        fun fetch(json: String): FreePaywallManager.Config {
            serve("paywall-config.json", json)
            return runBlocking { FreePaywallManager.refreshConfig(context) }
        }
        // interval_hours is clamped to 0..168: 500 becomes 168 and -3 becomes 0.
        assertEquals(168L, fetch("""{ "enabled": true, "interval_hours": 500 }""").intervalHours)
        assertEquals(0L, fetch("""{ "enabled": true, "interval_hours": -3 }""").intervalHours)
        assertEquals(FreePaywallManager.Config(false, 6L), fetch("""{ "enabled": false, "interval_hours": 6 }"""))
        standIn.stop()
        // With the backend stopped, refreshConfig returns the last config it fetched instead of
        // failing.
        assertEquals(FreePaywallManager.Config(false, 6L), runBlocking { FreePaywallManager.refreshConfig(context) })
    }

    @Test
    fun paywallIsRateLimitedByItsIntervalUnlessTheClockWentBack() {
        // Writes the last-shown time straight into the manager's preferences. commit is
        // synchronous, so the next shouldShow sees the new value.
        fun lastShown(at: Long) = context.getSharedPreferences("jetstream_free_paywall", Context.MODE_PRIVATE)
            .edit().putLong("free_paywall_last_shown", at).commit()
        val hour = 3_600_000L
        serve("paywall-config.json", """{ "enabled": true, "interval_hours": 2 }""")
        runBlocking { FreePaywallManager.refreshConfig(context) }
        assertTrue(FreePaywallManager.shouldShow(context))
        FreePaywallManager.markShown(context)
        assertFalse(FreePaywallManager.shouldShow(context))
        // Two hours and one second ago is just past the two-hour interval, so showing is allowed
        // again.
        lastShown(System.currentTimeMillis() - 2 * hour - 1000)
        assertTrue(FreePaywallManager.shouldShow(context))
        // A last-shown time an hour in the future means the clock went back. shouldShow then
        // allows showing instead of waiting out the gap.
        lastShown(System.currentTimeMillis() + hour)
        assertTrue(FreePaywallManager.shouldShow(context))

        // An interval of 0 turns the limit off, so showing is allowed right after markShown.
        serve("paywall-config.json", """{ "enabled": true, "interval_hours": 0 }""")
        runBlocking { FreePaywallManager.refreshConfig(context) }
        FreePaywallManager.markShown(context)
        assertTrue(FreePaywallManager.shouldShow(context))
    }

    @Test
    fun referralPromptIsEligibleUntilMarkedShown() {
        assertTrue(ReferralDialog.isEligible(context))
        // markShown takes no context, yet the context-based check sees its effect.
        ReferralDialog.markShown()
        assertFalse(ReferralDialog.isEligible(context))
        val app = CloudStreamApp.context
        // The no-argument isEligible relies on CloudStreamApp.context and answers false while it
        // is null. The finally block restores it for later tests.
        CloudStreamApp.context = null
        try {
            assertFalse(ReferralDialog.isEligible())
        } finally {
            CloudStreamApp.context = app
        }
    }
}
