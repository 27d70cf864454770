package com.elvarex.cloudstream3.ui.settings

import androidx.compose.runtime.Composable

// Composable lambda used by the general settings screen
val settingsGeneralContent: @Composable () -> Unit = { SettingsGeneralScreen.Content() }
