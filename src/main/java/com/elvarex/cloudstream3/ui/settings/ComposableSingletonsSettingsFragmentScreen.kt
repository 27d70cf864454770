/*
 * Holds the settings screen's composable lambdas as top-level values, so each call site reuses one
 * lambda instance instead of building a new one. Each lambda draws a resource-backed text or icon,
 * or hands off to the screen content.
 */
package com.elvarex.cloudstream3.ui.settings

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.elvarex.cloudstream3.R

// Composable lambdas used by the settings screen
val searchHintText: @Composable () -> Unit = { Text(stringResource(R.string.search_hint)) }
/**
 * A null contentDescription makes accessibility services treat these icons as decorative.
 */
val backIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.keyboard_arrow_left_24px), contentDescription = null) }
val searchIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.search_icon), contentDescription = null) }
val closeIcon: @Composable () -> Unit = { Icon(painterResource(R.drawable.close_24px), contentDescription = null) }
/**
 * Calls SettingsFragmentScreen.Content() each time the lambda is composed.
 */
val settingsFragmentContent: @Composable () -> Unit = { SettingsFragmentScreen.Content() }
