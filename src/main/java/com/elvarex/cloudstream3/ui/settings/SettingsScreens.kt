/*
 * Defines the player, UI and account categories as SearchableSettings objects. Each gives a title
 * resolved from a string resource and an empty preference list. The matching fragments in
 * SettingsFragments show them through Content().
 */
package com.elvarex.cloudstream3.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elvarex.cloudstream3.R
import com.mihon.presentation.settings.Preference
import com.mihon.presentation.settings.SearchableSettings

// The player, UI and account categories: this part of the app defines no preferences for them.

object SettingsPlayerScreen : SearchableSettings {
    /**
     * Despite its name this returns the resolved text, and because it calls stringResource it can
     * only run inside composition.
     */
    @Composable
    override fun getTitleRes(): String = stringResource(R.string.category_player)

    /**
     * An empty list, so this category contributes no preference rows.
     */
    @Composable
    override fun getPreferences(): List<Preference> = emptyList()
}

object SettingsUIScreen : SearchableSettings {
    @Composable
    override fun getTitleRes(): String = stringResource(R.string.category_ui)

    @Composable
    override fun getPreferences(): List<Preference> = emptyList()
}

object SettingsAccountScreen : SearchableSettings {
    @Composable
    override fun getTitleRes(): String = stringResource(R.string.category_account)

    @Composable
    override fun getPreferences(): List<Preference> = emptyList()
}
