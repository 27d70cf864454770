/*
 * Builds the settings home screen in Compose: an account header, a search field, and a tab list
 * that is handed to SettingSearchResults, followed by a build stamp. The fixed `screens` list
 * drives both the tab rows and the search index. Each entry either runs its own onClick or
 * navigates to an id, and only entries with both a SearchableSettings screen and a navigation id
 * feed the search. One TextFieldState is written by SettingsSearch and read by
 * SettingSearchResults. One ScrollState plus a nested-scroll connection makes the outer column
 * scroll before the inner content.
 */
package com.elvarex.cloudstream3.ui.settings

import android.os.Bundle
import android.widget.Toast
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream3.utils.GitInfo
import com.elvarex.cloudstream3.utils.InAppUpdater.runAutoUpdate
import com.elvarex.cloudstream3.utils.UIHelper.clipboardHelper
import com.elvarex.cloudstream3.utils.UIHelper.navigate
import com.elvarex.cloudstream3.utils.txt
import com.elvarex.cloudstream4.compose.Screen
import com.elvarex.cloudstream4.compose.TV
import com.elvarex.cloudstream4.compose.circleBorder
import com.elvarex.cloudstream4.compose.focusOutline
import com.elvarex.cloudstream4.compose.isLayout
import com.mihon.material.padding
import com.mihon.presentation.settings.SearchableSettings
import com.mihon.presentation.settings.SettingSearchResults
import com.mihon.presentation.settings.SettingsData
import com.mihon.presentation.settings.widget.TextPreferenceWidget
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

object SettingsFragmentScreen : Screen {
    /**
     * The list order is both the order of the tab rows and the order of the search sections. Each
     * subtitle list holds string ids that SettingsTab resolves and joins into one line. The update
     * entry has no navigation and no screen, so it shows as a tab but is left out of search.
     */
    val screens = persistentListOf(
        SettingsNavigation(
            R.string.category_general,
            R.id.action_navigation_global_to_navigation_settings_general,
            SettingsGeneralScreen,
            R.drawable.build_24px,
            persistentListOf(
                R.string.extension_language,
                R.string.title_downloads,
                R.string.pref_category_bypass,
            )
        ),
        SettingsNavigation(
            R.string.category_player,
            R.id.action_navigation_global_to_navigation_settings_player,
            SettingsPlayerScreen,
            R.drawable.play_arrow_24px,
            persistentListOf(
                R.string.pref_category_subtitles,
                R.string.pref_category_player_features,
                R.string.pref_category_gestures,
                R.string.pref_category_player_layout,
                R.string.pref_category_cache,
            )
        ),
        SettingsNavigation(
            R.string.category_ui,
            R.id.action_navigation_global_to_navigation_settings_ui,
            SettingsUIScreen,
            R.drawable.format_paint_24px,
            persistentListOf(
                R.string.pref_category_looks,
                R.string.pref_category_ui_features,
                R.string.search_poster_img_des,
                R.string.poster_ui_settings,
            )
        ),
        SettingsNavigation(
            R.string.check_for_update,
            icon = R.drawable.mobile_arrow_down_24px,
            subtitle = persistentListOf(),
            onClick = {
                val activity = CommonActivity.activity
                if (activity != null) {
                    // Nothing happens when no activity is current. Otherwise the update check runs
                    // inside ioSafe, and a toast appears only when runAutoUpdate reports false.
                    // The toast goes through runOnUiThread so it reaches the main thread whatever
                    // thread ioSafe runs the block on.
                    ioSafe {
                        val isSuccessful = activity.runAutoUpdate(false)
                        if (!isSuccessful) {
                            activity.runOnUiThread {
                                CommonActivity.showToast(R.string.no_update_found, Toast.LENGTH_SHORT)
                            }
                        }
                    }
                }
            }
        ),
        SettingsNavigation(
            R.string.category_account,
            R.id.action_navigation_global_to_navigation_settings_account,
            SettingsAccountScreen,
            R.drawable.encrypted_24px,
            persistentListOf(
                R.string.pref_category_accounts,
                R.string.pref_category_security
            )
        ),
        SettingsNavigation(
            R.string.category_license,
            R.id.action_navigation_global_to_navigation_settings_license,
            SettingsLicenseScreen,
            R.drawable.encrypted_24px,
            persistentListOf(
                R.string.pref_license_status_title,
                R.string.pref_license_device_id_title
            )
        ),
    )

    @Composable
    override fun Content() {
        // The query text is kept across recompositions. SettingsSearch edits it and
        // SettingSearchResults reads it below.
        val searchState = rememberTextFieldState()
        // The same state backs the outer column's verticalScroll and the connection below. This
        // lets the connection both read canScrollForward and push deltas into that column.
        val scrollState = rememberScrollState()
        // Lets the outer column consume the scroll before the nested content
        val parentFirstScrollConnection = remember {
            // The connection is created once inside remember. The same instance goes to both
            // SettingSearchResults and the inner tab column.
            object : NestedScrollConnection {
                /**
                 * Example: a finger moves up 30px (y = -30) while the outer column has 10px left
                 * to scroll. dispatchRawDelta(30) returns 10, so this returns (0, -10) and the
                 * inner content receives the remaining -20. For a downward drag of 40 with the
                 * outer column already at the top, nothing is consumed and the inner content gets
                 * all 40.
                 */
                override fun onPreScroll(
                    available: Offset,
                    source: NestedScrollSource
                ): Offset {
                    // Downward drags, and upward drags while the outer column can still scroll
                    // forward, go to the outer column first and are reported as consumed only as
                    // far as it moved, so the inner content gets the rest. The sign is flipped
                    // because a finger moving up (negative y) must increase the scroll position.
                    return Offset(0f, if (available.y > 0 || scrollState.canScrollForward) {
                        -scrollState.dispatchRawDelta(-available.y)
                    } else 0f)
                }
            }
        }

        // The Scaffold's content padding is not used, so the column is laid out without those
        // insets.
        Scaffold { _ ->
            Column(
                Modifier
                    .verticalScroll(scrollState)
            ) {
                Spacer(Modifier.height(MaterialTheme.padding.small))

                // The default account is read from the context on every recomposition and is used
                // only as a fallback.
                val defaultAccount = DataStoreHelper.getDefaultAccount(LocalContext.current)
                // Collecting the flow makes this block recompose when the selected account number
                // changes. The value itself is used only as the remember key below.
                val selectedAccount by DataStoreHelper.selectedAccountNumberFlow.collectAsState()
                // Keying on the selected number re-reads currentAccount after the selection
                // changes. When currentAccount is null, the default account is shown.
                val account = remember(selectedAccount) {
                    DataStoreHelper.currentAccount ?: defaultAccount
                }

                // Opens the account selection activity with "isFromMainActivity" set to true. The
                // whole header row uses this as its click action.
                val goToAccount = {
                    CommonActivity.activity.navigate(
                        R.id.accountSelectActivity,
                        Bundle().apply { putBoolean("isFromMainActivity", true) })
                }

                Row(
                    Modifier
                        .fillMaxSize()
                        .focusOutline()
                        .clickable(onClick = goToAccount)
                        .padding(vertical = MaterialTheme.padding.large, horizontal = MaterialTheme.padding.medium),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The image falls back in three steps: the custom image, then the profile
                    // image at defaultImageIndex, then the first profile image. getOrNull yields
                    // null for an out-of-range index, so index 7 with five images shows the first
                    // image. first() throws if the list is empty.
                    AsyncImage(
                        model = account.customImage
                            ?: DataStoreHelper.profileImages.getOrNull(account.defaultImageIndex)
                            ?: DataStoreHelper.profileImages.first(),
                        contentDescription = null,
                        modifier = Modifier.circleBorder(50.dp),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(MaterialTheme.padding.medium))
                    Column {
                        // The account name is shown as the title, with the fixed settings label
                        // beneath it.
                        Text(
                            account.name,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            stringResource(R.string.title_settings),
                            style = MaterialTheme.typography.bodyMedium
                        )

                    }

                }

                Spacer(Modifier.height(MaterialTheme.padding.small))

                SettingsSearch(searchState)

                Spacer(Modifier.height(MaterialTheme.padding.small))

                // Receives the current query string, a click handler, the search item generator
                // and the shared scroll connection. The trailing block supplies the tab list and
                // build stamp as its content.
                SettingSearchResults(
                    searchState.text.toString(),
                    remember {
                        { item ->
                            SearchableSettings.highlightKey = item.highlightKey
                            CommonActivity.activity?.navigate(item.navigation)
                        }
                    },
                    ::generateSearchItems,
                    parentScrollConnection = parentFirstScrollConnection,
                ) {
                    // Inner drags go through the shared connection, so the outer column takes its
                    // share before this content does.
                    Column(
                        Modifier.nestedScroll(parentFirstScrollConnection) // prioritize parent drag
                    ) {
                        // One row per entry, in list order, with the build stamp last.
                        screens.forEach { screen ->
                            SettingsTab(screen)
                        }
                        BuildStamp()
                    }
                }

            }
        }

    }

    /**
     * Each entry becomes one SettingsData holding its resolved title, its screen's preferences and
     * its navigation id. Entries missing a screen or a navigation id are dropped. With the six
     * entries above, this gives five items, since the update entry has neither. It must run in
     * composition because titles come from stringResource.
     */
    @Composable
    fun generateSearchItems(): PersistentList<SettingsData<Int>> {
        return screens
            .mapNotNull {
                // getPreferences() is called before the navigation check below. An entry with a
                // screen but no navigation would have its preferences built and then discarded.
                val screen = it.screen ?: return@mapNotNull null
                SettingsData(
                    stringResource(it.title),
                    screen.getPreferences(),
                    it.navigation ?: return@mapNotNull null,
                )
            }
            .toPersistentList()
    }

    @Composable
    fun SettingsSearch(
        textFieldState: TextFieldState
    ) {
        // "expanded" follows focus, not text. It drives the padding animation and which icons are
        // shown.
        var expanded by remember { mutableStateOf(false) }
        // Animates from 0 to 1 on focus and back to 0 on blur.
        val animationProgress by animateFloatAsState(targetValue = if (expanded) 1f else 0f)
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }

        // The horizontal padding is 24dp - 12dp × progress: 24dp when collapsed, 12dp when
        // focused, and 18dp halfway through. Focus changes set "expanded". The indicator colors
        // are transparent, so the pill shape shows no underline.
        TextField(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp - (12.dp * animationProgress))
                .focusOutline(
                    isLayout(TV),
                    shape = CircleShape
                )
                .onFocusChanged { expanded = it.hasFocus }
                .focusRequester(focusRequester),
            state = textFieldState,
            placeholder = { Text(stringResource(R.string.search_hint)) },
            leadingIcon = {
                Crossfade(targetState = expanded, label = "leftsearch") {
                    // When expanded, the back arrow empties the text and then clears focus.
                    // Clearing focus sets "expanded" to false through onFocusChanged, which
                    // collapses the field.
                    if (it) {
                        IconButton(onClick = {
                            textFieldState.edit { replace(0, length, "") }
                            focusManager.clearFocus()
                        }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Default.ArrowBack,
                                contentDescription = stringResource(R.string.back)
                            )
                        }
                    } else {
                        // When collapsed, the search icon only requests focus. The focus change
                        // then expands the field.
                        IconButton(onClick = {
                            focusRequester.requestFocus()
                        }) {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = stringResource(R.string.search)
                            )
                        }
                    }
                }
            },
            trailingIcon = {
                Crossfade(targetState = expanded, label = "rightsearch") {
                    // The close icon empties the text but keeps focus, unlike the back arrow. No
                    // trailing icon is shown while collapsed.
                    if (it) {
                        IconButton(onClick = {
                            textFieldState.edit { replace(0, length, "") }
                        }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = stringResource(R.string.close)
                            )
                        }
                    }
                }
            },
            keyboardOptions = KeyboardOptions.Default.copy(
                imeAction = ImeAction.Search,
            ),
            shape = CircleShape,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedLeadingIconColor = MaterialTheme.colorScheme.onBackground,
                unfocusedTrailingIconColor = MaterialTheme.colorScheme.onBackground,
                focusedTrailingIconColor = MaterialTheme.colorScheme.onBackground,
                focusedLeadingIconColor = MaterialTheme.colorScheme.onBackground,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                cursorColor = MaterialTheme.colorScheme.onBackground,
            )
        )

        // The controller is captured when SettingsSearch first composes.
        val softKeyboard = LocalSoftwareKeyboardController.current
        // The Unit key runs the effect once. The keyboard is hidden only when SettingsSearch
        // leaves composition, and the safe call skips this when no controller exists.
        DisposableEffect(Unit) {
            onDispose {
                softKeyboard?.hide()
            }
        }

    }

    @Composable
    fun SettingsTab(
        settingsTab: SettingsNavigation,
    ) {
        // Resolves the tab's title and icon from their resource ids.
        val title = stringResource(settingsTab.title)
        val icon = painterResource(settingsTab.icon)
        // joinToString uses ", " by default. Three ids give three strings separated by commas, and
        // an empty list gives an empty subtitle.
        val subtitle = settingsTab.subtitle.map { stringResource(it) }.joinToString()

        // The click lambda is rebuilt only when the entry changes. Equality is data-class
        // equality, so the onClick lambda instance is part of it.
        val goToUri = remember(settingsTab) {
            {
                // Clears any highlight key left by a search click. A tab click then opens its
                // screen without a highlight.
                SearchableSettings.highlightKey = null
                // onClick takes priority over navigation. An entry with neither does nothing when
                // clicked.
                if (settingsTab.onClick != null) {
                    settingsTab.onClick.invoke()
                } else {
                    val navigation = settingsTab.navigation
                    if (navigation != null) {
                        CommonActivity.activity?.navigate(navigation)
                    }
                }
            }
        }

        TextPreferenceWidget(
            title = title,
            subtitle = subtitle,
            icon = icon,
            onClick = goToUri
        )
    }

    @Composable
    fun BuildStamp() {
        // Computed once while BuildStamp stays in composition, so the hash lookup and date
        // formatting do not repeat on recomposition.
        val (gitHash, buildDate) = remember {
            val context = CommonActivity.activity
            // The hash is "" when there is no current activity or GitInfo returns null. The row
            // checks for "" to decide whether to show it.
            val hash = context?.let { GitInfo.currentCommitHash(it) } ?: ""
            // A long date and a medium time. The time zone is fixed to UTC so every device shows
            // the same instant, and the "UTC" zone text is then stripped from the formatted string.
            val date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(1795164369477L))
            // replace removes every "UTC" occurrence and leaves the surrounding spaces. Text
            // without "UTC" is returned unchanged.
            hash to date.replace("UTC", "")
        }

        // Clicking copies the version, hash and date, separated by spaces, under the
        // extension_version label. With an empty hash, the copied text is "4.9.33", two spaces,
        // then the date.
        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .focusOutline()
                .clickable {
                    clipboardHelper(
                        txt(R.string.extension_version),
                        "4.9.33 $gitHash $buildDate"
                    )
                },
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every Text inside gets bodyMedium. SpaceEvenly spreads the parts across the 50dp
            // row.
            ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                Text("4.9.33")
                // The bullet and hash appear only for a non-empty hash, so no empty slot or
                // doubled bullet is shown.
                if (gitHash != "") {
                    Text("•")
                    Text(gitHash)
                }
                Text("•")
                Text(buildDate)
            }
        }
    }

    /**
     * Describes one settings tab. title and icon are resource ids, and subtitle is a list of
     * string ids. navigation is the id passed to navigate, screen supplies preferences for search,
     * and onClick, when set, replaces navigation in SettingsTab. Search needs both screen and
     * navigation.
     */
    data class SettingsNavigation(
        val title: Int,
        val navigation: Int? = null,
        val screen: SearchableSettings? = null,
        val icon: Int,
        val subtitle: PersistentList<Int>,
        val onClick: (() -> Unit)? = null,
    )
}
