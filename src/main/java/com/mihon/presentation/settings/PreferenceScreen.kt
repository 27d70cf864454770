/*
 * Renders a list of Preference values as one lazy column of headers and rows. Each item goes to a
 * row composable that reads its AppPreference as state and writes back through set. Lists and
 * multi-selects open a dialog, and the slider keeps a local value until it is released. On entry
 * the screen consumes the shared SearchableSettings.highlightKey once: it scrolls to the matching
 * item, tints it, and removes the tint two seconds later.
 */
package com.mihon.presentation.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream4.compose.MultiSelectDialog
import com.elvarex.cloudstream4.compose.SingleSelectDialog
import com.mihon.material.padding
import com.mihon.presentation.settings.Preference.PreferenceItem
import com.mihon.presentation.settings.widget.TextPreferenceWidget
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * The preferences as one list: each group's title, then its items. The item titled
 * SearchableSettings.highlightKey is scrolled to and highlighted for a moment.
 */
@Composable
internal fun PreferenceScreen(preferences: List<Preference>, contentPadding: PaddingValues) {
    // Each row becomes exactly one lazy item, so row indexes equal list indexes: group A with x
    // and y, then group B with z, gives A, x, y, B, z, and z is at index 4.
    val rows = preferences.flatMap { if (it is Preference.PreferenceGroup) listOf(it) + it.preferenceItems else listOf(it) }
    val state = rememberLazyListState()
    // Read once, when the screen first composes; remember keeps it across recompositions, so
    // clearing the shared key below leaves this screen's highlight in place.
    var highlighted by remember { mutableStateOf(SearchableSettings.highlightKey) }
    // Keyed on Unit, so it runs once each time the screen enters the composition and
    // recompositions do not restart it.
    LaunchedEffect(Unit) {
        val key = highlighted ?: return@LaunchedEffect
        // Cleared at once so the next screen that opens does not highlight the same item again.
        SearchableSettings.highlightKey = null
        // Only items count, so a group header with the same title is never chosen; with duplicate
        // titles the first one wins.
        val index = rows.indexOfFirst { it is PreferenceItem && it.title == key }
        if (index >= 0) state.scrollToItem(index)
        delay(2_000)
        // Null turns every row's target color back to transparent, and the animated background
        // fades to it.
        highlighted = null
    }
    LazyColumn(state = state, contentPadding = contentPadding) {
        rows.forEach { row ->
            item {
                if (row is PreferenceItem) {
                    val background by animateColorAsState(
                        if (row.title == highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent
                    )
                    Column(Modifier.background(background)) { PreferenceItemRow(row) }
                } else {
                    // Anything that is not an item is a group header, drawn as a primary-colored
                    // label with extra space above.
                    Text(
                        row.title,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(
                            start = MaterialTheme.padding.medium,
                            end = MaterialTheme.padding.medium,
                            top = MaterialTheme.padding.large,
                            bottom = MaterialTheme.padding.small,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * The when covers every subclass of the sealed PreferenceItem, so each new kind must get a branch
 * here.
 */
@Composable
private fun PreferenceItemRow(item: PreferenceItem) {
    when (item) {
        is PreferenceItem.ListPreference<*> -> ListPreferenceRow(item)
        is PreferenceItem.MultiSelectListPreference -> MultiSelectRow(item)
        is PreferenceItem.TextPreference -> if (item.visible) {
            // A hidden text item draws nothing but still fills its lazy item, so the indexes used
            // for scrolling stay aligned.
            TextPreferenceWidget(item.title, subtitle = item.summary, icon = item.icon, onClick = item.onClick)
        }
        is PreferenceItem.SliderPreference -> SliderRow(item)
        is PreferenceItem.SwitchPreference -> {
            // Both the switch and a click elsewhere on the row store a value; the row click stores
            // the opposite of the current state.
            val checked by item.pref.collectAsState()
            TextPreferenceWidget(
                item.title,
                subtitle = item.summary,
                icon = item.icon,
                widget = { Switch(checked = checked, onCheckedChange = { item.pref.set(it) }) },
                onClick = { item.pref.set(!checked) },
            )
        }
        is PreferenceItem.InfoPreference -> Text(
            item.title,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(MaterialTheme.padding.medium),
        )
        is PreferenceItem.CustomPreference -> item.content()
    }
}

@Composable
private fun <T> ListPreferenceRow(item: PreferenceItem.ListPreference<T>) {
    val value by item.pref.collectAsState()
    var open by remember { mutableStateOf(false) }
    // With the default summaryProvider, summary Quality and a value named 720p give Quality and
    // 720p on two lines; a value missing from entries shows only the summary, and with neither the
    // empty text hides the subtitle.
    TextPreferenceWidget(
        item.title,
        subtitle = item.summaryProvider(value, item.entries),
        icon = item.icon,
        onClick = { open = true },
    )
    // The dialog closes before onValueChanged runs; when that returns false nothing is stored and
    // the row keeps the old value.
    if (open) {
        // No confirm button: a click on a row chooses it.
        SingleSelectDialog(
            title = item.title,
            entries = item.entries,
            selectedKey = value,
            dismissText = stringResource(R.string.cancel),
            dismiss = { open = false },
            confirm = { key ->
                open = false
                if (item.onValueChanged(key)) item.pref.set(key)
            },
        )
    }
}

@Composable
private fun MultiSelectRow(item: PreferenceItem.MultiSelectListPreference) {
    val value by item.pref.collectAsState()
    var open by remember { mutableStateOf(false) }
    // Without a fixed summary, the subtitle lists the names of the chosen entries, separated by
    // commas and in entries order: entries a to Alpha and b to Beta with value {b} give Beta.
    // Stored keys missing from entries are left out.
    TextPreferenceWidget(
        item.title,
        subtitle = item.summary ?: item.entries.filterKeys { it in value }.values.joinToString(),
        icon = item.icon,
        onClick = { open = true },
    )
    if (open) {
        // Works like the single-choice dialog but confirms with OK; the chosen keys become a set
        // before the check and the store.
        MultiSelectDialog(
            title = item.title,
            entries = item.entries,
            selectedKeys = value,
            confirmText = stringResource(R.string.ok),
            dismissText = stringResource(R.string.cancel),
            dismiss = { open = false },
            confirm = { keys ->
                open = false
                val chosen = keys.toSet()
                if (item.onValueChanged(chosen)) item.pref.set(chosen)
            },
        )
    }
}

@Composable
private fun SliderRow(item: PreferenceItem.SliderPreference) {
    // Because dragged is keyed on stored, it resets whenever a new value is stored, by this slider
    // or by anything else.
    val stored by item.pref.collectAsState()
    // The value while dragging; stored when the slider is let go.
    var dragged by remember(stored) { mutableFloatStateOf(stored.toFloat()) }
    Column {
        TextPreferenceWidget(
            item.title,
            subtitle = item.description,
            icon = item.icon,
            widget = { Text(dragged.roundToInt().toString(), style = MaterialTheme.typography.titleMedium) },
        )
        // steps counts the stops between the two ends, so 1..5 gives 3 and the thumb stops on 1
        // through 5. A range of one or two values gives 0, which leaves the slider continuous, and
        // the rounding on release picks the whole number.
        Slider(
            value = dragged,
            onValueChange = { dragged = it },
            onValueChangeFinished = { item.pref.set(dragged.roundToInt()) },
            valueRange = item.range.first.toFloat()..item.range.last.toFloat(),
            steps = (item.range.last - item.range.first - 1).coerceAtLeast(0),
            modifier = Modifier.padding(horizontal = MaterialTheme.padding.medium),
        )
    }
}
