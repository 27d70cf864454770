/*
 * Describes settings screens as data: a sealed tree of groups and typed items, where each item
 * that can be changed is bound to the AppPreference holding its value. PreferenceScreen turns the
 * items into rows and dialogs, and settings search reads their title and summary. collectAsState
 * links an AppPreference's change stream to Compose, so a row redraws whenever its value is
 * stored, whoever stored it.
 */
package com.mihon.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import com.elvarex.cloudstream4.AppPreference
import kotlinx.collections.immutable.ImmutableList

/** What a settings screen shows: groups of items, or items of their own. */
sealed class Preference {
    /**
     * PreferenceScreen also compares this against the highlight key, and search uses it as the
     * result's key, so two items with the same title on one screen share a highlight.
     */
    abstract val title: String

    /** Items under a header; settings search names the header in its results. */
    class PreferenceGroup(
        override val title: String,
        val preferenceItems: ImmutableList<PreferenceItem>,
    ) : Preference()

    sealed class PreferenceItem : Preference() {
        /** The fixed text under the title, which settings search also matches. */
        abstract val summary: String?
        abstract val icon: Painter?

        /**
         * One of [entries] (value to name), chosen in a SingleSelectDialog. The value is stored
         * when [onValueChanged] returns true. [summaryProvider] gives the text under the title.
         */
        class ListPreference<T>(
            val pref: AppPreference<T>,
            override val title: String,
            override val summary: String? = null,
            val entries: Map<T, String>,
            override val icon: Painter? = null,
            val summaryProvider: @Composable (T, Map<T, String>) -> String =
                { value, names -> listOfNotNull(summary, names[value]).joinToString("\n") },
            val onValueChanged: (T) -> Boolean = { true },
        ) : PreferenceItem()

        /** Any number of [entries], chosen in a MultiSelectDialog; stored as ListPreference. */
        class MultiSelectListPreference(
            val pref: AppPreference<Set<String>>,
            override val title: String,
            override val summary: String? = null,
            val entries: Map<String, String>,
            override val icon: Painter? = null,
            val onValueChanged: (Set<String>) -> Boolean = { true },
        ) : PreferenceItem()

        /** A row with a title and text that runs [onClick]; hidden when not [visible]. */
        class TextPreference(
            override val title: String,
            override val summary: String? = null,
            override val icon: Painter? = null,
            val visible: Boolean = true,
            val onClick: (() -> Unit)? = null,
        ) : PreferenceItem()

        /** A whole number in [range], stored when the slider is let go. */
        class SliderPreference(
            val pref: AppPreference<Int>,
            override val title: String,
            val description: String? = null,
            val range: IntRange,
            override val icon: Painter? = null,
        ) : PreferenceItem() {
            // Lets settings search match the description, which the row shows as its subtitle.
            override val summary: String? get() = description
        }

        /**
         * An on/off setting; a click on the row or on its switch flips the stored value.
         */
        class SwitchPreference(
            val pref: AppPreference<Boolean>,
            override val title: String,
            override val summary: String? = null,
            override val icon: Painter? = null,
        ) : PreferenceItem()

        /** Text to read, nothing to change. */
        class InfoPreference(
            override val title: String,
        ) : PreferenceItem() {
            /**
             * With no summary, search matches only the title.
             */
            override val summary: String? get() = null
            override val icon: Painter? get() = null
        }

        /** Content of its own; [title] only names it for search. */
        class CustomPreference(
            override val title: String,
            val content: @Composable () -> Unit,
        ) : PreferenceItem() {
            /**
             * The null summary keeps search to the title, since the custom content exposes no
             * text.
             */
            override val summary: String? get() = null
            override val icon: Painter? get() = null
        }
    }
}

/** The setting's value as state, updated whenever it is stored. */
@Composable
fun <T> AppPreference<T>.collectAsState(): State<T> {
    // Kept per AppPreference, so a recomposition reuses the same flow instead of creating one and
    // restarting collection.
    val changes = remember(this) { changes() }
    // Starts from the stored value, so the first frame is right before the flow emits.
    return changes.collectAsState(initial = get())
}
