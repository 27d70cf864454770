/*
 * Builds Material 3 alert dialogs: a two-button prompt, a single-choice list and a multi-choice
 * list. Both list dialogs keep the pick in remembered Compose state, seeded once from the caller's
 * initial key or keys. They draw each entry as a SingleSelectionItem row in a LazyColumn keyed by
 * the entry key, and they pass the result out only through confirm. Rows hand horizontal focus to
 * the dismiss and confirm buttons through a shared pair of FocusRequesters.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.elvarex.cloudstream4.generated.resources.Res
import com.elvarex.cloudstream4.generated.resources.check
import com.mihon.material.padding
import org.jetbrains.compose.resources.painterResource

/**
 * Back, an outside tap and the dismiss button all call dismiss. AlertDialog never hides itself, so
 * the caller must stop showing it after confirm or dismiss.
 */
@Composable
fun ActionDialog(
	title: String,
	text: String,
	icon: Painter? = null,
	confirmText: String,
	dismissText: String,
	dismiss: () -> Unit,
	confirm: () -> Unit
) {
	AlertDialog(
		onDismissRequest = dismiss,
		confirmButton = {
			WhiteButton(
				confirmText,
				onClick = confirm
			)
		},
		dismissButton = {
			BlackButton(
				dismissText,
				onClick = dismiss
			)
		},
		title =  {
			if (icon == null) {
				Text(title)
			} else {
				// With an icon, the title sits to the right of a 36dp icon, separated by the
				// theme's medium padding.
				Row(
					verticalAlignment = Alignment.CenterVertically,
				) {
					Icon(
						painter = icon,
						contentDescription = null,
						modifier = Modifier
							.size(36.dp)
					)
					Spacer(Modifier.size(MaterialTheme.padding.medium))
					Text(title)
				}
			}
		},
		text = {
			Text(text)
		},
		containerColor = MaterialTheme.colorScheme.background
	)
}

/**
 * Turns the list into a map from position to label and forwards it to the generic overload, so
 * selectedIndex and confirm's Int are list positions. For example, ["A","B","A"] becomes
 * {0:"A",1:"B",2:"A"}, so duplicate labels stay separate choices.
 */
@Composable
fun SingleSelectDialog(
	modifier: Modifier = Modifier,
	shape: Shape = AlertDialogDefaults.shape,
	containerColor: Color = MaterialTheme.colorScheme.background,
	iconContentColor: Color = AlertDialogDefaults.iconContentColor,
	tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
	icon: (@Composable () -> Unit)? = null,
	title: String? = null,
	properties: DialogProperties = DialogProperties(),
	entries: List<String>,
	selectedIndex: Int,
	confirmText: String? = null,
	dismissText: String? = null,
	dismiss: () -> Unit,
	confirm: (Int) -> Unit,
) {
	SingleSelectDialog(modifier, shape, containerColor, iconContentColor, tonalElevation, icon, title, properties, entries.withIndex().associate { it.index to it.value }, selectedIndex, confirmText, dismissText, dismiss, confirm)
}

@Composable
fun <T> SingleSelectDialog(
	modifier: Modifier = Modifier,
	shape: Shape = AlertDialogDefaults.shape,
	containerColor: Color = MaterialTheme.colorScheme.background,
	iconContentColor: Color = AlertDialogDefaults.iconContentColor,
	tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
	icon: (@Composable () -> Unit)? = null,
	title: String? = null,
	properties: DialogProperties = DialogProperties(),
	entries: Map<out T, String>,
	selectedKey: T,
	confirmText: String? = null,
	dismissText: String? = null,
	dismiss: () -> Unit,
	confirm: (T) -> Unit,
	iconProvider: (@Composable (T, String) -> Unit)? = null,
) {
	// remember has no key, so the selection is seeded once. A later change to selectedKey is
	// ignored while the dialog stays composed.
	val selected = remember { mutableStateOf(selectedKey) }
	// The painter is loaded once here and passed to every row.
	val selectedPainter = painterResource(Res.drawable.check)
	// createRefs gives two requesters, destructured in order. They are remembered so rows and
	// buttons keep the same objects across recompositions.
	val (dismissFocusRequester, confirmFocusRequester) = remember { FocusRequester.createRefs() }
	AlertDialog(
		onDismissRequest = dismiss,
		confirmButton = {
			if (confirmText != null) {
				// If the user clicked nothing, confirm receives the original selectedKey.
				WhiteButton(
					confirmText,
					onClick = {
						confirm(selected.value)
					},
					modifier = Modifier.focusRequester(confirmFocusRequester)
				)
			}
		},
		dismissButton = {
			if (dismissText != null) {
				BlackButton(
					dismissText,
					onClick = dismiss,
					modifier = Modifier.focusRequester(dismissFocusRequester)
				)
			}
		},
		icon = icon,
		title = if (title != null) {
			{
				Text(title)
			}
		} else {
			// A null slot makes AlertDialog leave the title area out entirely instead of drawing
			// empty text.
			null
		},
		text = {
			LazyColumn {
				// LazyColumn needs unique item keys, and map keys are unique.
				entries.forEach { (key, value) ->
					item(key = key) {
						SingleSelectionItem(
							isSelected = selected.value == key,
							key = key,
							text = value,
							modifier = Modifier.focusProperties {
								// Moving focus toward start jumps to the dismiss button, and
								// toward end to the confirm button.
								start = dismissFocusRequester
								end = confirmFocusRequester
							},
							iconProvider = iconProvider,
							selectedPainter = selectedPainter
						) {
							// Without a confirm button a click confirms right away
							if (confirmText == null) {
								confirm(key)
							} else {
								// Writing the state recomposes the rows, which moves the check
								// mark to this key.
								selected.value = key
							}
						}
					}
				}
			}
		},
		modifier = modifier,
		shape = shape,
		containerColor = containerColor,
		iconContentColor = iconContentColor,
		tonalElevation = tonalElevation,
		properties = properties
	)
}

/**
 * Row shared by both list dialogs. A selected row shows the check painter tinted onBackground with
 * onBackground text. An unselected row shows a same-size gap with onSurfaceVariant text. The
 * optional iconProvider draws between the marker and the label, and the whole row is clickable.
 */
@Composable
fun<T> SingleSelectionItem(
	isSelected: Boolean,
	key: T,
	text: String,
	modifier: Modifier = Modifier,
	iconProvider: (@Composable (T, String) -> Unit)? = null,
	selectedPainter: Painter,
	onClick: () -> Unit
) {
	Row(
		modifier = modifier
			.fillMaxWidth()
			.rounded()
			.clickable(
				onClick = onClick
			),
		verticalAlignment = Alignment.CenterVertically
	) {
		if (isSelected) {
			Icon(
				painter = selectedPainter,
				contentDescription = null,
				modifier = Modifier.size(24.dp),
				tint = MaterialTheme.colorScheme.onBackground
			)
			iconProvider?.invoke(key, text)
			Text(
				text,
				modifier = Modifier.padding(15.dp),
				color = MaterialTheme.colorScheme.onBackground,
				style = MaterialTheme.typography.bodyLarge
			)
		} else {
			// The 24dp spacer matches the check icon's size, so labels line up whether or not a
			// row is selected.
			Spacer(
				modifier = Modifier.size(24.dp)
			)
			iconProvider?.invoke(key, text)
			Text(
				text,
				modifier = Modifier.padding(15.dp),
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodyLarge
			)
		}
	}
}

/**
 * Multi-choice dialog. Each row click toggles its key in the selection. Without a confirmText,
 * there is no confirm button, and a dismiss request reports the selection instead of calling
 * dismiss.
 */
@Composable
fun <T> MultiSelectDialog(
	modifier: Modifier = Modifier,
	shape: Shape = AlertDialogDefaults.shape,
	containerColor: Color = MaterialTheme.colorScheme.background,
	iconContentColor: Color = AlertDialogDefaults.iconContentColor,
	tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
	icon: (@Composable () -> Unit)? = null,
	title: String? = null,
	properties: DialogProperties = DialogProperties(),
	entries: Map<out T, String>,
	selectedKeys: Set<out T>,
	confirmText: String? = null,
	dismissText: String? = null,
	dismiss: () -> Unit,
	confirm: (Set<out T>) -> Unit,
	iconProvider: (@Composable (T, String) -> Unit)? = null
) {
	// Filtering entries.keys keeps map order and drops initial keys that are not in entries. For
	// example, entries {a,b,c} with selectedKeys {c,x} start as [c]. The snapshot list makes add
	// and remove recompose the affected rows.
	val selected = remember { entries.keys.filter { it in selectedKeys }.toMutableStateList() }
	val selectedPainter = painterResource(Res.drawable.check)
	val (dismissFocusRequester, confirmFocusRequester) = remember { FocusRequester.createRefs() }
	AlertDialog(
		// Without a confirm button, dismissing commits the selection
		onDismissRequest = {
			if (confirmText == null) {
				// toSet copies the state list, so the caller gets a snapshot that later toggles do
				// not change.
				confirm(selected.toSet())
			} else {
				dismiss()
			}
		},
		confirmButton = {
			if (confirmText != null) {
				WhiteButton(
					confirmText,
					onClick = {
						confirm(selected.toSet())
					},
					modifier = Modifier.focusRequester(confirmFocusRequester)
				)
			}
		},
		dismissButton = {
			if (dismissText != null) {
				BlackButton(
					dismissText,
					onClick = dismiss,
					modifier = Modifier.focusRequester(dismissFocusRequester)
				)
			}
		},
		icon = icon,
		title = if (title != null) {
			{
				Text(title)
			}
		} else {
			null
		},
		text = {
			LazyColumn {
				entries.forEach { (key, value) ->
					item(key = key) {
						// contains scans the list, which is linear in the number of selected keys.
						// The result is also captured by the click lambda below.
						val isSelected = selected.contains(key)
						SingleSelectionItem(
							isSelected = isSelected,
							key = key,
							text = value,
							modifier = Modifier.focusProperties {
								start = dismissFocusRequester
								end = confirmFocusRequester
							},
							iconProvider = iconProvider,
							selectedPainter = selectedPainter
						) {
							// A key is added only when it is absent, so the list never holds
							// duplicates.
							if (isSelected) {
								selected.remove(key)
							} else {
								selected.add(key)
							}
						}
					}
				}
			}
		},
		modifier = modifier,
		shape = shape,
		containerColor = containerColor,
		iconContentColor = iconContentColor,
		tonalElevation = tonalElevation,
		properties = properties
	)
}
