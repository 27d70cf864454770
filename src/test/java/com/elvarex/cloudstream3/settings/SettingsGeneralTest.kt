/*
 * Drives the general settings screen inside a real MainActivity, with the licence and update
 * checks failing against a closed port. openGeneral waits for the lock dialog, replaces
 * APIHolder.apis with TestProvider instances in the given languages, then opens the screen.
 * Provider-derived choices, such as source languages and bypass bases, therefore come from those
 * instances. Each test clicks rows and picks entries from dialogs. It then checks both the stored
 * AppSettings value and the summary shown on the row. System intents are read from the shadow
 * activity and answered through it.
 */
package com.elvarex.cloudstream3.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.AutoDownloadMode
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.idleUntil
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.ui.settings.SettingsGeneral
import com.elvarex.cloudstream4.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.runBlocking
import java.util.Locale

/** A loaded provider; bypass sites clone it through its no-argument constructor. */
class TestProvider : MainAPI() {
    override var name = "Base"
    override var mainUrl = "https://base.example"
}

/** A screen tall enough for the whole general list. */
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(AndroidJUnit4::class)
class SettingsGeneralTest {
    /**
     * Runs before the rule property below is initialised, so licence state is reset and the
     * endpoints point at the closed port before MainActivity launches.
     */
    init {
        unlicensedOnClosedPort()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Builds a new AppSettings over the current activity on every read, so each assertion sees
     * values written by the clicks before it.
     */
    private val settings get() = AppSettings(rule.activity)

    /** Opens the general screen once the licence check has filtered the providers, then loads [langs]. */
    private fun openGeneral(vararg langs: String) {
        // Waiting for lockDialog ensures the licence check has already filtered the providers, so
        // the ones added below stay in place.
        idleUntil { rule.activity.lockDialog != null }
        // The list is shared with the app, so it is replaced under its lock. Each provider is
        // named P plus its index and gets the matching language.
        APIHolder.apis.withLock {
            APIHolder.apis.clear()
            langs.forEachIndexed { i, l -> APIHolder.apis += TestProvider().apply { name = "P$i"; lang = l } }
        }
        rule.onNodeWithText("Umum").performClick()
    }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Collects the texts of every clickable node inside a dialog, in semantics order, joining each
     * node's texts into one string.
     */
    private fun dialogRows() = rule.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction())
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun languagesAndMediaShowTheirValuesAndPersist() {
        // Two providers share id, yet the source-language list below shows each language only
        // once.
        openGeneral("id", "en", "id")
        rule.onNodeWithText("Bahasa aplikasi").performClick()
        assertEquals(listOf("🇮🇩 Bahasa Indonesia", "🇬🇧 English", "Batal"), dialogRows())
        inDialog("🇬🇧 English").performClick()
        assertEquals("en", settings.general.locale.get())
        rule.onNode(hasText("Bahasa aplikasi") and hasText("🇬🇧 English")).assertExists()

        rule.onNodeWithText("Bahasa sumber").performClick()
        // The list holds an all-languages entry and one entry per provider language, then the OK
        // and Batal buttons.
        assertEquals(listOf("Semua bahasa", "🇺🇸 English", "🇮🇩 Indonesian", "OK", "Batal"), dialogRows())
        inDialog("Semua bahasa").performClick()
        inDialog("🇮🇩 Indonesian").performClick()
        // Clicking Semua bahasa, then Indonesian, then OK leaves only id stored.
        inDialog("OK").performClick()
        assertEquals(setOf("id"), settings.provider.extensionLanguages.get())

        rule.onNodeWithText("Jenis media pilihan").performClick()
        assertEquals(listOf("Film", "Serial TV", "OK", "Batal"), dialogRows())
        inDialog("Film").performClick()
        inDialog("OK").performClick()
        // Clicking Film and confirming leaves one stored key, and the row's summary then names
        // Serial TV.
        assertEquals(setOf("2"), settings.provider.preferredMedia.get())
        rule.onNode(hasText("Jenis media pilihan") and hasText("Serial TV")).assertExists()

        // The chosen language applies on the next start.
        val before = Locale.getDefault()
        // The locale is applied when the activity is created, so the recreated activity uses en.
        // The JVM default Locale is restored afterwards because it outlives the test.
        rule.activityRule.scenario.recreate()
        assertEquals("en", rule.activity.resources.configuration.locales[0].language)
        Locale.setDefault(before)
    }

    @Test
    fun downloadsAndBatteryShowTheirValuesAndPersist() {
        openGeneral()
        rule.onNodeWithText("Lokasi unduhan").performClick()
        // The row asks the system picker for a folder tree, and the test answers with a tree under
        // primary storage.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload%2FJet")
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The tree's document id, primary:Download/Jet once percent-decoded, is shown as the
        // external storage directory plus /Download/Jet. The raw URI string is what gets stored as
        // the path.
        val path = "${Environment.getExternalStorageDirectory().path}/Download/Jet"
        assertEquals(tree.toString(), settings.general.downloadPath.get())
        assertEquals(path, settings.general.downloadPathVisual.get())
        rule.onNodeWithText(path).assertExists()

        // The first two sliders are parallel downloads and concurrent connections, both ranged 1
        // to 10. SetProgress writes straight through to each setting.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        for ((i, value) in listOf(7, 4).withIndex()) {
            val range = sliders[i].fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].range
            assertEquals(1f..10f, range)
            sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(value.toFloat()) }
        }
        assertEquals(7, settings.general.parallelDownloads.get())
        assertEquals(4, settings.general.concurrentConnections.get())

        val power = shadowOf(rule.activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // The shadowed PowerManager decides whether the package is exempt, which selects which
        // branch the battery row takes.
        power.setIgnoringBatteryOptimizations("com.jetstream", false)
        rule.onNodeWithText("Optimasi baterai").performClick()
        // While not exempt, the row asks first. OK opens the system exemption request, and Batal
        // leaves the setting false.
        inDialog("OK").performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Optimasi baterai").performClick()
        inDialog("Batal").performClick()
        assertFalse(settings.general.batterOptimization.get())
        power.setIgnoringBatteryOptimizations("com.jetstream", true)
        rule.onNodeWithText("Optimasi baterai").performClick()
        // Once the package is exempt, the row shows a toast instead of a dialog.
        assertEquals("Aplikasi sudah berjalan tanpa batasan baterai", ShadowToast.getTextOfLatestToast())
        // Phone layout only: the TV layout hides the row.
        settings.ui.layout.set(1)
        // No restart is needed: the row disappears as soon as the layout setting changes.
        rule.onNodeWithText("Optimasi baterai").assertDoesNotExist()
    }

    @Test
    fun bypassDnsProxyWebsiteAndNotice() {
        openGeneral("id")
        rule.onNodeWithText("Tambah situs").performClick()
        val pick = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 of the first list picks P0, the only loaded provider, as the base. The next
        // dialog asks for a name and a URL.
        rule.runOnUiThread { pick.listView.performItemClick(null, 0, 0) }
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Walks the dialog's view tree one level at a time, and ifEmpty ends the sequence at the
        // first level with no children. The EditTexts come out in walk order: the name field, then
        // the URL field.
        val edits = ask.window!!.decorView.let { root ->
            generateSequence(listOf<View>(root)) { level -> level.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null } }
                .flatten().filterIsInstance<EditText>().toList()
        }
        rule.runOnUiThread {
            edits[0].setText("Mirror")
            edits[1].setText("https://mirror.example/")
            // Saving stores the site and registers a provider under the new name; the URL's
            // trailing slash is dropped.
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        rule.waitForIdle()
        assertEquals(listOf("Mirror"), SettingsGeneral.getCurrent().map { it.name })
        assertEquals("https://mirror.example", APIHolder.apis.withLock { APIHolder.apis.single { it.name == "Mirror" }.mainUrl })
        // After a restart the stored site is loaded again with the plugins.
        APIHolder.apis.withLock { APIHolder.apis.removeAll { it.name == "Mirror" } }
        // Removing the provider and rerunning the plugin load shows that stored sites are rebuilt
        // from settings. The rebuilt site keeps P0's language, id.
        runBlocking { PluginManager.___DO_NOT_CALL_FROM_A_PLUGIN_downloadNotExistingPluginsAndLoad(rule.activity, AutoDownloadMode.All) }
        assertEquals("https://mirror.example" to "id", APIHolder.apis.withLock { APIHolder.apis.single { it.name == "Mirror" }.let { it.mainUrl to it.lang } })
        rule.onNodeWithText("Tambah situs").performClick()
        // With a site stored, item 1 of the first list leads to a list whose item 0 is Mirror.
        // Clicking it deletes the site from settings and from APIHolder.apis, leaving P0.
        rule.runOnUiThread { (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) }
        rule.runOnUiThread { (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) }
        assertEquals(emptyList<Any>(), SettingsGeneral.getCurrent())
        assertEquals(listOf("P0"), APIHolder.apis.withLock { APIHolder.apis.map { it.name } })

        rule.onNodeWithText("DNS over HTTPS").performClick()
        inDialog("Cloudflare").performClick()
        // Choosing a resolver stores its index, 2 here. The row's summary contains the name rather
        // than equalling it.
        assertEquals(2, settings.general.dns.get())
        rule.onNode(hasText("DNS over HTTPS") and hasText("Cloudflare", substring = true)).assertExists()

        rule.onNodeWithText("Proksi jsDelivr").performClick()
        // One click flips the switch and persists it.
        assertEquals(true, settings.general.jsdelivrProxy.get())

        rule.onNodeWithText("Website").performClick()
        // The Website row hands the app's site to a browser through ACTION_VIEW.
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app-site.example", browser.action to browser.dataString)
        rule.onNodeWithText("Aplikasi ini tidak menyimpan video apa pun. Semua konten berasal dari situs pihak ketiga.").assertExists()
    }
}
