/*
 * Gives the settings navigation graph thin fragments. Each one only supplies Content(), which
 * BaseComposeFragment's onCreateView turns into the fragment's view, and hands it to a screen
 * function or object.
 */
package com.elvarex.cloudstream3.ui.settings

import androidx.compose.runtime.Composable
import com.elvarex.cloudstream3.utils.BaseComposeFragment

// The destinations of the settings navigation graph (res/xml/nav_graph.xml) that only show a
// screen; SettingsGeneral and SettingsLicense2 are the others.

/** The settings root: account header, search and the categories. */
class SettingsFragment : BaseComposeFragment() {
    @Composable
    override fun Content() = settingsFragmentContent()
}

/**
 * Shows SettingsPlayerScreen, whose preference list is empty; SettingsUI and SettingsAccount below
 * do the same for their screens.
 */
class SettingsPlayer : BaseComposeFragment() {
    @Composable
    override fun Content() = SettingsPlayerScreen.Content()
}

class SettingsUI : BaseComposeFragment() {
    @Composable
    override fun Content() = SettingsUIScreen.Content()
}

class SettingsAccount : BaseComposeFragment() {
    @Composable
    override fun Content() = SettingsAccountScreen.Content()
}
