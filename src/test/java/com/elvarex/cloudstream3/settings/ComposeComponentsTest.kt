/*
 * Exercises the shared Compose components in isolation under a compose rule: the action,
 * single-select and multi-select dialogs, the white and black buttons, and the DeviceLayout flags.
 * Callbacks append to plain lists, so each test can assert the exact order of confirm and dismiss
 * calls. mutableStateOf switches let a test change a parameter on a dialog already on screen, such
 * as whether it has a confirm button. Back presses go through the OnBackPressedDispatcher of the
 * latest ComponentDialog.
 */
package com.elvarex.cloudstream3.settings

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.activity.ComponentDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream4.AppSettings
import com.elvarex.cloudstream4.compose.ActionDialog
import com.elvarex.cloudstream4.compose.BlackButton
import com.elvarex.cloudstream4.compose.DeviceLayout
import com.elvarex.cloudstream4.compose.EMULATOR
import com.elvarex.cloudstream4.compose.LocalFocusOutlineDefault
import com.elvarex.cloudstream4.compose.MultiSelectDialog
import com.elvarex.cloudstream4.compose.PHONE
import com.elvarex.cloudstream4.compose.SingleSelectDialog
import com.elvarex.cloudstream4.compose.TV
import com.elvarex.cloudstream4.compose.WhiteButton
import com.elvarex.cloudstream4.compose.isLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class ComposeComponentsTest {
    @get:Rule
    val rule = createComposeRule()

    /** A back press on the dialog on screen (a tap outside takes the same path). */
    private fun backPress() = rule.runOnUiThread {
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
    }

    @Test
    fun actionDialogConfirmsOrDismissesAlsoOnBack() {
        val calls = mutableListOf<String>()
        // The arguments are title, body, a null slot, confirm text, dismiss text, then the dismiss
        // and confirm callbacks.
        rule.setContent { ActionDialog("Title", "Body", null, "Yes", "No", { calls += "dismiss" }, { calls += "confirm" }) }
        rule.onNodeWithText("Body").assertExists()
        rule.onNodeWithText("Yes").performClick()
        rule.onNodeWithText("No").performClick()
        backPress()
        // Yes confirms and No dismisses. Back also counts as a dismiss and never confirms.
        assertEquals(listOf("confirm", "dismiss", "dismiss"), calls)
    }

    @Test
    fun singleSelectSeedsConfirmsTheChoiceAndWithoutConfirmButtonAClickConfirms() {
        val got = mutableListOf<String>()
        var withConfirm by mutableStateOf(true)
        rule.setContent {
            SingleSelectDialog(
                entries = mapOf("a" to "A", "b" to "B"), selectedKey = "b",
                confirmText = if (withConfirm) "OK" else null, dismiss = {}, confirm = { got += it },
            )
        }
        // The dialog is seeded with b, so OK at once confirms b.
        rule.onNodeWithText("OK").performClick()
        // While a confirm button exists, clicking an entry only moves the selection. Nothing is
        // confirmed until OK, which then sends a.
        rule.onNodeWithText("A").performClick()
        assertEquals(listOf("b"), got)
        rule.onNodeWithText("OK").performClick()
        // Removing the confirm button from the open dialog makes a click confirm immediately.
        withConfirm = false
        rule.onNodeWithText("B").performClick()
        assertEquals(listOf("b", "a", "b"), got)
    }

    @Test
    fun multiSelectSeedsInEntryOrderAddsAtTheEndAndWithoutConfirmButtonDismissCommits() {
        val got = mutableListOf<Any>()
        var withConfirm by mutableStateOf(true)
        rule.setContent {
            MultiSelectDialog(
                entries = mapOf("a" to "A", "b" to "B", "c" to "C"), selectedKeys = setOf("c", "gone", "a"),
                confirmText = if (withConfirm) "OK" else null, dismiss = { got += "dismiss" }, confirm = { got.add(it.toList()) },
            )
        }
        // The seed keeps entry order, not the set's order, and drops the unknown key gone, so OK
        // confirms [a, c].
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("A").performClick()
        // Clicking A deselects a, and clicking B appends b after c. The selection becomes [c, b],
        // not entry order.
        rule.onNodeWithText("B").performClick()
        rule.onNodeWithText("OK").performClick()
        // With a confirm button, back only calls dismiss and commits nothing.
        backPress()
        withConfirm = false
        // Lets the dialog recompose without its confirm button before the next back press.
        rule.waitForIdle()
        // Without a confirm button, back commits the current selection, still [c, b], through
        // confirm and does not call dismiss.
        backPress()
        assertEquals(listOf(listOf("a", "c"), listOf("c", "b"), "dismiss", listOf("c", "b")), got)
    }

    @Test
    fun buttonsClickAndShowTheCheckWhileFocusedOnlyWhereOutlinesShow() {
        var clicks = 0
        var layout by mutableStateOf(PHONE)
        val outline = mutableMapOf<DeviceLayout, Boolean>()
        rule.setContent {
            // Reads LocalFocusOutlineDefault under each layout. Only plain PHONE has no outline;
            // any TV or EMULATOR flag turns it on, even when combined with PHONE.
            for (l in listOf(PHONE, TV, EMULATOR, PHONE or TV)) {
                CompositionLocalProvider(DeviceLayout.LocalLayout provides l) { outline[l] = LocalFocusOutlineDefault.current }
            }
            CompositionLocalProvider(DeviceLayout.LocalLayout provides layout) {
                Column {
                    WhiteButton("White", { clicks++ })
                    BlackButton("Black", { clicks++ })
                }
            }
        }
        assertEquals(mapOf(PHONE to false, TV to true, EMULATOR to true, (PHONE or TV) to true), outline)
        rule.onNodeWithText("White").performClick()
        rule.onNodeWithText("Black").performClick()
        assertEquals(2, clicks)
        for (name in listOf("White", "Black")) {
            val button = rule.onNodeWithText(name)
            layout = PHONE
            // Under PHONE, focusing the button leaves its width unchanged, so no check mark is
            // added.
            val plain = button.fetchSemanticsNode().size.width
            button.requestFocus()
            assertEquals(plain, button.fetchSemanticsNode().size.width)
            layout = TV
            // Focusing the other button first makes the next requestFocus a real focus change
            // under TV, because the button may still hold focus from the PHONE step.
            rule.onNodeWithText(if (name == "White") "Black" else "White").requestFocus()
            button.requestFocus()
            // Under TV the focused button grows wider than its unfocused width.
            assertTrue(button.fetchSemanticsNode().size.width > plain)
        }
    }

    @Test
    fun layoutFlagsFollowTheSettingAndMatchAnySharedFlag() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Settings 0, 1 and 2 map to PHONE, TV and EMULATOR. -1 follows the UI mode, which is
        // normal here, and the out-of-range 7 also falls back to PHONE.
        assertEquals(listOf(PHONE, TV, EMULATOR, PHONE, PHONE), listOf(0, 1, 2, -1, 7).map { DeviceLayout.layoutToFlag(context, it) })
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // Once UiModeManager reports a television, the automatic setting -1 maps to TV.
        assertEquals(TV, DeviceLayout.layoutToFlag(context, -1))

        AppSettings(context).ui.layout.set(2)
        Globals.updateTv(context)
        // After setting 2 and updateTv, Globals.isLayout is true for masks 4 and 5 and false for 1
        // and 2. So a mask matches when it shares a bit with the current layout.
        assertEquals(listOf(false, false, true, true), listOf(1, 2, 4, 5).map { Globals.isLayout(it) })

        val seen = mutableListOf<Boolean>()
        rule.setContent {
            // Without a provider, the LocalLayout default matches PHONE, regardless of the Globals
            // setting just made.
            seen += isLayout(PHONE)
            CompositionLocalProvider(DeviceLayout.LocalLayout provides TV) {
                // Under TV a mask matches when it shares any flag: PHONE or TV does, PHONE or
                // EMULATOR does not.
                seen += listOf(isLayout(TV), isLayout(PHONE), isLayout(PHONE or EMULATOR), isLayout(PHONE or TV))
            }
        }
        // Ensures the composition has run before seen is read.
        rule.waitForIdle()
        assertEquals(listOf(true, true, false, false, true), seen)
    }
}
