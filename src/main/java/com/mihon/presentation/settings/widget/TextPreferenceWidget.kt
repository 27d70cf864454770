/*
 * Draws the one row layout used by every settings item and search result: an optional tinted icon,
 * a title with an optional subtitle that takes the free width, and an optional trailing widget.
 * Click handling and focus styling apply to the whole row.
 */
package com.mihon.presentation.settings.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream4.compose.focusOutline
import com.mihon.material.padding

/**
 * A settings row: icon, title, the subtitle under it when not blank, and [widget] at the end.
 * The row is clickable when [onClick] is given.
 */
@Composable
fun TextPreferenceWidget(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: Painter? = null,
    widget: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Order matters: clickable comes before padding, so the padded area also responds to touch;
    // the vertical padding is 8 + 4 = 12 dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .focusOutline()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = MaterialTheme.padding.medium, vertical = MaterialTheme.padding.small + 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With an icon, the text moves right by the 24 dp icon plus a 16 dp gap.
        if (icon != null) {
            Icon(
                painter = icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .padding(end = MaterialTheme.padding.medium)
                    .size(24.dp),
            )
        }
        // Weight 1 gives the text all the width left over, which pushes the widget to the end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A blank subtitle, such as the empty summary of a multi-select with nothing chosen,
            // adds no second line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (widget != null) widget()
    }
}
