/*
 * Builds the General settings page as a list of preference groups that the shared settings
 * framework renders and searches. Composable setup runs first: a folder-picker launcher, a flag
 * for the battery dialog, the collected download path and a language map built from the loaded
 * providers. The returned preference items then capture these values in their click handlers,
 * summaries and entries. Choices are stored through the app settings object, either by the
 * framework through each item's pref or directly by the callbacks here.
 */
package com.elvarex.cloudstream3.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.integerArrayResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.BatteryOptimizationChecker
import com.elvarex.cloudstream3.utils.SubtitleHelper
import com.elvarex.cloudstream4.AppSettings
import com.elvarex.cloudstream4.compose.ActionDialog
import com.elvarex.cloudstream4.compose.PHONE
import com.elvarex.cloudstream4.compose.isLayout
import com.elvarex.cloudstream4.rememberAppSettings
import com.elvarex.safefile.SafeFile
import com.mihon.presentation.settings.Preference
import com.mihon.presentation.settings.SearchableSettings
import com.mihon.presentation.settings.collectAsState
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentMap

/**
 * The title and preference getters are composable, so they resolve string and drawable resources
 * in the current composition, and their results follow locale changes on recomposition.
 */
object SettingsGeneralScreen : SearchableSettings {
    @Composable
    override fun getTitleRes(): String = stringResource(R.string.category_general)

    /**
     * The launcher, dialog flag and collected path are created before the returned list because
     * its items capture them. Compose requires these remember calls to run in the same order on
     * every composition, so they must not be moved into conditional branches.
     */
    @Composable
    override fun getPreferences(): List<Preference> {
        // The settings instance read by the preferences below; the picker callback builds its own
        // AppSettings from the application context instead of using this one.
        val settings = rememberAppSettings()

        // Folder picker for the download location
        val downloadPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocumentTree()
        ) { result ->
            result ?: return@rememberLauncherForActivityResult
            // The callback runs outside composition, so it uses the application context. If that
            // context is null, the chosen folder is dropped without saving or logging.
            val ctx = CloudStreamApp.context ?: return@rememberLauncherForActivityResult
            // The permission is taken before anything is written. If it or the path lookup throws,
            // the error is logged and both stored values keep their old contents, so the download
            // path never points at a tree without a grant.
            try {
                // Always get app settings/instance
                val settings = AppSettings(ctx)
                // Take Persistable Uri Permissions
                val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // Read and write grants are persisted so the picked tree stays usable by downloads
                // after the app restarts; without this the grant ends with the picker result.
                ctx.contentResolver.takePersistableUriPermission(result, takeFlags)
                // Resolve the picked tree as a file
                val file = SafeFile.fromUri(ctx, result)
                // Get the full path
                val fullPath = file?.filePath()
                // Goes to standard output, not the app's logError path used in the catch below.
                println("Selected URI path: $result - Full path: $fullPath")
                // Use full path if available, otherwise use URI
                val displayPath = fullPath ?: result.toString()
                // Save the actual URI string (important for linking)
                settings.general.downloadPath.set(result.toString())
                // Save the display path (full path or URI) for showing to the user
                settings.general.downloadPathVisual.set(displayPath)
            } catch (t: Throwable) {
                // Any Throwable is caught, including a SecurityException when the provider refuses
                // a persistable grant, so a failed pick never crashes the settings screen.
                logError(t)
            }
        }
        // Collected as state so the download-path summary recomposes as soon as the picker
        // callback writes a new visual path.
        val downloadDirVisual by settings.general.downloadPathVisual.collectAsState()

        // Remembered so the flag survives recomposition. Only the battery item's click sets it to
        // true, and both dialog buttons set it back to false.
        val openDialog = remember { mutableStateOf(false) }
        // Captured once here because the onClick lambdas below run outside composition and cannot
        // read LocalContext themselves.
        val context = LocalContext.current
        // While the flag is true, the dialog is part of the composition. Closing it means setting
        // the flag to false, which each button does before its own action.
        if (openDialog.value) {
            // Cancel also turns off the battery optimization setting. OK hands the same context to
            // the checker so it can show the system request.
            ActionDialog(
                title = stringResource(R.string.battery_dialog_title),
                text = stringResource(R.string.battery_dialog_message),
                icon = painterResource(id = R.drawable.battery_alert_24px),
                confirmText = stringResource(R.string.ok),
                dismissText = stringResource(R.string.cancel),
                dismiss = {
                    openDialog.value = false
                    settings.general.batterOptimization.set(false) // will auto disable the battery optimization feature
                },
                confirm = {
                    openDialog.value = false
                    BatteryOptimizationChecker.showRequestIgnoreBatteryOptDialog(context)
                },
            )
        }
        // Mapping and de-duplication happen inside the apis.withLock block; the sort then runs on
        // the returned list, outside that block.
        val supportedLanguages: List<String> =
            APIHolder.apis.withLock {
                // distinct keeps one entry per language code, so ten providers tagged "en" give a
                // single "en" option.
                APIHolder.apis
                    .map { it.lang }
                    .distinct()
            }.sortedBy {
                // Codes are ordered by their full language name. A code with no known name sorts
                // by "zzzz", which places it after ordinary names such as "English".
                SubtitleHelper.fromTwoLettersToLanguage(it)
                    ?: "zzzz"
            }
        // The "universal" entry is inserted first, so it stays first in the map's order. If a
        // provider reported "universal" as its language, the later entry from associateWith would
        // replace its label.
        val providerLangs =
            mapOf(
                "universal" to stringResource(R.string.all_languages_preference),
            ) + supportedLanguages.associateWith { lang ->
                SubtitleHelper.getNameNextToFlagEmoji(lang) ?: lang
            }

        // Three groups come first, then a standalone link item and a legal notice. Preferred media
        // stores TvType ordinals as strings and leaves out AnimeMovie. DNS entries pair integer
        // values with labels by position, and zip stops at the shorter array.
        return persistentListOf(
            Preference.PreferenceGroup(
                title = stringResource(R.string.extension_language),
                preferenceItems =
                    persistentListOf(
                        Preference.PreferenceItem.ListPreference(
                            pref = settings.general.locale,
                            entries =
                                appLanguages.associate { (name, isoCode) ->
                                    isoCode to (name to isoCode).nameNextToFlagEmoji()
                                },
                            title =
                                stringResource(
                                    R.string.app_language,
                                ),
                            icon = painterResource(R.drawable.language_korean_latin_24px),
                            summaryProvider = { v, e ->
                                e[v] ?: getCurrentLocale(LocalContext.current)
                            },
                            onValueChanged = { key ->
                                appLanguages.find { it.second == key }?.let { newLocale ->
                                    settings.general.locale.set(newLocale.second)
                                }
                                true
                            },
                        ),
                        Preference.PreferenceItem.MultiSelectListPreference(
                            pref = settings.provider.extensionLanguages,
                            entries = providerLangs,
                            title = stringResource(R.string.provider_lang_settings),
                            icon = painterResource(R.drawable.plugin_lang),
                        ),
                        Preference.PreferenceItem.MultiSelectListPreference(
                            pref = settings.provider.preferredMedia,
                            entries =
                                TvType.entries
                                    .associate { type ->
                                        type.ordinal.toString() to
                                            stringResource(
                                                SettingsProvidersScreen.toStringRes(type),
                                            )
                                    }.toPersistentMap()
                                    .remove(TvType.AnimeMovie.ordinal.toString()),
                            title = stringResource(R.string.preferred_media_settings),
                            icon = painterResource(R.drawable.movie_edit_24px),
                            onValueChanged = { newValue ->
                                settings.provider.preferredMedia.set(newValue)
                                true
                            },
                        ),
                    ),
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.title_downloads),
                preferenceItems =
                    persistentListOf(
                        Preference.PreferenceItem.TextPreference(
                            title = stringResource(R.string.download_path_pref),
                            summary = downloadDirVisual,
                            onClick = { downloadPicker.launch(Uri.EMPTY) },
                            icon = painterResource(id = R.drawable.netflix_download),
                        ),
                        Preference.PreferenceItem.SliderPreference(
                            pref = settings.general.parallelDownloads,
                            title = stringResource(R.string.parallel_downloads),
                            description =
                                stringResource(R.string.download_parallel_settings_des),
                            range = 1..10,
                            icon = painterResource(R.drawable.arrow_or_edge_24px),
                        ),
                        Preference.PreferenceItem.SliderPreference(
                            pref = settings.general.concurrentConnections,
                            title = stringResource(R.string.concurrent_connections),
                            description =
                                stringResource(R.string.concurrent_connections_settings_des),
                            range = 1..10,
                            icon = painterResource(R.drawable.arrow_and_edge_24px),
                        ),
                        Preference.PreferenceItem.TextPreference(
                            title = stringResource(R.string.battery_dialog_title),
                            onClick = {
                                if (BatteryOptimizationChecker.isAppRestricted(context)) {
                                    // The dialog is only reachable on phone layouts, because the
                                    // item is hidden otherwise, and only when the checker reports
                                    // the app as restricted.
                                    openDialog.value = true
                                } else {
                                    // When the app is not restricted, a toast explains why nothing
                                    // opens, instead of showing a dialog with nothing to change.
                                    CommonActivity.showToast(R.string.app_unrestricted_toast)
                                }
                            },
                            visible = isLayout(PHONE),
                            icon = painterResource(id = R.drawable.battery_alert_24px),
                        ),
                    ),
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_bypass),
                preferenceItems =
                    persistentListOf(
                        Preference.PreferenceItem.TextPreference(
                            title = stringResource(R.string.add_site_pref),
                            summary = stringResource(R.string.add_site_summary),
                            onClick = {
                                if (SettingsGeneral.getCurrent().isEmpty()) {
                                    // With no stored entries there is nothing to remove, so only
                                    // the add flow is offered.
                                    SettingsGeneral.showAdd()
                                } else {
                                    // When entries exist, a combined add-or-delete choice is
                                    // shown.
                                    SettingsGeneral.showAddOrDelete()
                                }
                            },
                            icon = painterResource(R.drawable.copy_all_24px),
                        ),
                        Preference.PreferenceItem.ListPreference(
                            pref = settings.general.dns,
                            title = stringResource(R.string.dns_pref),
                            summary = stringResource(R.string.dns_pref_summary),
                            entries =
                                integerArrayResource(R.array.dns_pref_values).zip(
                                    stringArrayResource(R.array.dns_pref),
                                ).toMap(),
                            icon = painterResource(R.drawable.dns_24px),
                            onValueChanged = { true },
                        ),
                        Preference.PreferenceItem.SwitchPreference(
                            pref = settings.general.jsdelivrProxy,
                            title = stringResource(R.string.jsdelivr_proxy),
                            summary = stringResource(R.string.jsdelivr_proxy_summary),
                            icon = painterResource(id = R.drawable.wifi_proxy_24px),
                        ),
                    ),
            ),
            Preference.PreferenceItem.TextPreference(
                title = "Website",
                summary = "https://app-site.example",
                onClick = { CloudStreamApp.openBrowser("https://app-site.example") },
                icon = painterResource(id = R.drawable.ic_baseline_open_in_new_24),
            ),
            Preference.PreferenceItem.InfoPreference(
                title = stringResource(R.string.legal_notice_text),
            ),
        )
    }
}
