/*
 * Tests the root settings screen of MainActivity: the account header, a search that spans every
 * settings screen, the category rows, the update check and the build stamp. unlicensedOnClosedPort
 * is shared with the general settings tests and runs from each class's init block, before the rule
 * starts the activity. As a result, network checks fail and no licence state carries over between
 * tests. destination reads the current navigation id, so a test can check where a click led and
 * that the back arrow returns to the root.
 */
package com.elvarex.cloudstream3.settings

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.idleUntil
import com.elvarex.cloudstream3.ui.account.AccountSelectActivity
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.GitInfo
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.elvarex.cloudstream3.utils.LicenseManager
import com.mihon.presentation.settings.SearchableSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** No licence state left by other tests, and a closed port: the licence and update checks fail. */
fun unlicensedOnClosedPort() {
    LicenseManager.resetForTesting()
    // Binding port 0 takes a free port from the system, and use closes the socket at once, so
    // connections to that port are refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    JetstreamEndpoints.setCustomBaseUrl("http://127.0.0.1:$closedPort")
}

/** The id of the settings destination on screen. */
fun MainActivity.destination() = supportFragmentManager.fragments
    .filterIsInstance<NavHostFragment>().single().navController.currentDestination?.id

@RunWith(AndroidJUnit4::class)
class SettingsRootTest {
    init {
        unlicensedOnClosedPort()
        // Ensures no highlight from an earlier search is pending when the activity opens.
        SearchableSettings.highlightKey = null
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun accountHeaderOpensThePickerWhoseChoiceTheHeaderFollows() {
        // The header is told apart from other nodes with the account name because it also holds
        // the Pengaturan text.
        DataStoreHelper.selectedAccountNumberFlow.value = 5
        val name = DataStoreHelper.getDefaultAccount(rule.activity).name
        val header = hasText(name) and hasText("Pengaturan")
        rule.onNode(header).performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(AccountSelectActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("isFromMainActivity", false))

        // The picker is built from the captured intent, so it carries isFromMainActivity just as
        // the real launch does.
        val picker = Robolectric.buildActivity(AccountSelectActivity::class.java, intent).setup().get()
        // The name now appears in both the header and the picker, and the last match is the
        // picker's entry. Choosing it selects account 0 and finishes the picker, and the header
        // follows.
        rule.onAllNodesWithText(name).onLast().performClick()
        assertEquals(0, DataStoreHelper.selectedAccountNumberFlow.value)
        assertTrue(picker.isFinishing)
        rule.onNode(header).assertExists()
    }

    @Test
    fun searchFindsEveryScreensPreferencesAndOpensTheHit() {
        val search = rule.onNode(hasSetTextAction())
        // Matching ignores case and looks beyond titles: DIBLOKIR still finds the DNS row. Each
        // query must yield a clickable hit.
        for ((query, hit) in listOf("dns" to "DNS over HTTPS", "DIBLOKIR" to "DNS over HTTPS", "device" to "Device ID")) {
            search.performTextClearance()
            search.performTextInput(query)
            rule.onNode(hasText(hit) and hasClickAction()).assertExists()
        }
        // While a query is active, the category rows give way to results.
        rule.onNodeWithText("Umum").assertDoesNotExist()
        search.performTextClearance()
        search.performTextInput("proksi")
        // Clicking a hit navigates to its screen and sets highlightKey. That screen scrolls to the
        // item and then clears the key.
        rule.onNodeWithText("Proksi jsDelivr").performClick()
        rule.waitForIdle()
        assertEquals(R.id.navigation_settings_general, rule.activity.destination())
        // The screen scrolled to the highlighted item, far down its list.
        rule.onNodeWithText("Proksi jsDelivr").assertIsDisplayed()
        assertNull(SearchableSettings.highlightKey)
    }

    @Test
    fun categoriesOpenTheirScreensUpdateCheckToastsAndStampCopies() {
        for ((category, dest) in listOf(
            "Umum" to R.id.navigation_settings_general,
            "Pemutar" to R.id.navigation_settings_player,
            "Tampilan" to R.id.navigation_settings_ui,
            "Akun" to R.id.navigation_settings_account,
            "Lisensi" to R.id.navigation_settings_license,
        )) {
            // !hasText(Pengaturan) keeps the account header out of the match, and performScrollTo
            // brings lower categories on screen before the click.
            rule.onNode(hasText(category) and hasClickAction() and !hasText("Pengaturan")).performScrollTo().performClick()
            rule.waitForIdle()
            assertEquals(dest, rule.activity.destination())
            // The category name reappears as the title of the opened screen.
            rule.onAllNodesWithText(category).onFirst().assertExists()
            // Player, UI and account: a title and no preferences (the back arrow is all to click).
            if (category in listOf("Pemutar", "Tampilan", "Akun")) {
                assertEquals(1, rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().size)
            }
            rule.onNodeWithContentDescription("Kembali").performClick()
            rule.waitForIdle()
            assertEquals(R.id.navigation_settings, rule.activity.destination())
        }

        rule.onNodeWithText("Periksa pembaruan").performScrollTo().performClick()
        // The check runs off the main thread and posts its toast to the main looper, hence
        // idleUntil. With the endpoint closed it reports no update.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Tidak ada pembaruan" }

        val stamp = rule.onNode(hasText("4.9.33") and hasClickAction()).performScrollTo()
        val shown = stamp.fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
        stamp.performClick()
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Clicking the build row copies the version, the commit hash and the row's last text,
        // separated by spaces.
        assertEquals("4.9.33 ${GitInfo.currentCommitHash(rule.activity)} ${shown.last()}", clip.getItemAt(0).text)
    }
}
