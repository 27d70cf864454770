/*
 * Gives each searchable settings screen the same layout: a top bar with a back arrow and the
 * title, then PreferenceScreen filled from getPreferences. Implementers supply the title and the
 * preferences. The companion's highlightKey carries a chosen search result to the next screen,
 * which reads it and clears it on entry.
 */
package com.mihon.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream4.compose.Screen
import com.mihon.presentation.localBackPress

/** A settings screen whose preferences settings search can find. */
interface SearchableSettings : Screen {
    @Composable
    fun getTitleRes(): String

    @Composable
    fun getPreferences(): List<Preference>

    /** Actions at the end of the top bar; none by default. */
    @Composable
    fun RowScope.AppBarAction() {
    }

    /** A top bar with a back arrow and the title, then the preferences. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // Read during composition; with no provider the default lambda does nothing, so the arrow
        // has no effect.
        val back = localBackPress.current
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(getTitleRes()) },
                    navigationIcon = {
                        IconButton(onClick = back) {
                            // The description comes from a string resource, so screen readers
                            // announce the button.
                            Icon(Icons.AutoMirrored.Default.ArrowBack, stringResource(R.string.back))
                        }
                    },
                    actions = { AppBarAction() },
                )
            }
        ) { contentPadding ->
            PreferenceScreen(getPreferences(), contentPadding)
        }
    }

    /**
     * Shared by the whole process and not observed: PreferenceScreen reads it only when it first
     * composes, so it must be set before that screen opens.
     */
    companion object {
        /** Title of the preference that the next opened screen scrolls to and highlights. */
        var highlightKey: String? = null
    }
}
