/*
 * Implements settings search over screen descriptions. searchSettings flattens one screen's groups
 * and items, keeps those whose text holds the query, and adds a breadcrumb and the screen's
 * navigation value to each. SettingSearchResults runs it over every screen while a query is
 * present, shows the normal content otherwise, and passes a clicked result back to the caller to
 * open.
 */
package com.mihon.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.mihon.presentation.settings.widget.TextPreferenceWidget

/** A settings screen for search: its title, its preferences and where it is opened ([navigation]). */
class SettingsData<T>(
    val title: String,
    val preferences: List<Preference>,
    val navigation: T,
)

/** A preference that matched: [highlightKey] is its title, [breadcrumbs] its screen and group. */
class SearchResultItem<T>(
    val title: String,
    val summary: String?,
    val breadcrumbs: String,
    val highlightKey: String,
    val navigation: T,
)

/**
 * The preferences of [screen] whose title or summary holds [query] (case ignored). Items without
 * a title or hidden ones are not searched.
 */
fun <T> searchSettings(screen: SettingsData<T>, query: String): List<SearchResultItem<T>> {
    /**
     * Trimmed first, so surrounding spaces do not block a match and a query of only spaces gives
     * no results.
     */
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    /**
     * Top-level groups give their title as the second breadcrumb and loose items have none: screen
     * Player with group Subtitles gives Player > Subtitles, while a loose item gives just Player.
     */
    return screen.preferences.flatMap { preference ->
        val (group, items) = when (preference) {
            is Preference.PreferenceGroup -> preference.title to preference.preferenceItems
            is Preference.PreferenceItem -> null to listOf(preference)
        }
        // Custom and info items match only on their title, and a hidden text item is never
        // returned.
        items.filter { item ->
            item.title.isNotBlank() &&
                (item !is Preference.PreferenceItem.TextPreference || item.visible) &&
                (item.title.contains(q, ignoreCase = true) || item.summary?.contains(q, ignoreCase = true) == true)
        }.map { item ->
            SearchResultItem(
                title = item.title,
                summary = item.summary,
                breadcrumbs = listOfNotNull(screen.title, group).joinToString(" > "),
                highlightKey = item.title,
                navigation = screen.navigation,
            )
        }
    }
}

/**
 * Shows [content] while [query] is blank, else the preferences of every screen of [searchItems]
 * that match it; a click on one hands it to [onItemClick].
 */
@Composable
fun <T> SettingSearchResults(
    query: String,
    onItemClick: (SearchResultItem<T>) -> Unit,
    searchItems: @Composable () -> List<SettingsData<T>>,
    parentScrollConnection: NestedScrollConnection,
    content: @Composable () -> Unit,
) {
    // isBlank agrees with the trim in searchSettings, so any query that reaches the results has
    // text in it.
    if (query.isBlank()) {
        content()
    } else {
        // Recomputed on every recomposition and taken screen by screen, so results stay grouped by
        // screen in the order searchItems gives.
        val results = searchItems().flatMap { searchSettings(it, query) }
        // Nested scroll events go to the caller's connection.
        Column(Modifier.nestedScroll(parentScrollConnection)) {
            results.forEach { result ->
                TextPreferenceWidget(
                    result.title,
                    subtitle = listOfNotNull(result.summary, result.breadcrumbs).joinToString("\n"),
                    onClick = { onItemClick(result) },
                )
            }
        }
    }
}
