/*
 * Shows the license settings screen inside a fragment by passing each overridden
 * SearchableSettings member on to the SettingsLicenseScreen object.
 */
package com.elvarex.cloudstream3.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.elvarex.cloudstream3.utils.BaseComposeFragment
import com.mihon.presentation.settings.Preference
import com.mihon.presentation.settings.SearchableSettings

class SettingsLicense2 : BaseComposeFragment(), SearchableSettings {

    private val delegate = SettingsLicenseScreen

    @Composable
    override fun RowScope.AppBarAction() = with(delegate) { AppBarAction() }

    @Composable
    override fun Content() = delegate.Content()

    @Composable
    override fun getPreferences(): List<Preference> = delegate.getPreferences()

    @Composable
    override fun getTitleRes(): String = delegate.getTitleRes()
}
