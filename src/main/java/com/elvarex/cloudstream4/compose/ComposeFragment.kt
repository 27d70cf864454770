/*
 * Builds an Android view hosting a Screen's composable content. It reads the theme, primary color
 * and layout preferences as state and maps the layout preference to DeviceLayout flags. It then
 * wraps the screen in CloudStreamTheme with two composition locals: a back-press action from the
 * host's dispatcher, and the resolved layout that isLayout reads.
 */
package com.elvarex.cloudstream4.compose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.elvarex.cloudstream4.rememberAppSettings
import com.elvarex.cloudstream4.theme.CloudStreamTheme
import com.elvarex.cloudstream4.theme.perfToColor
import com.elvarex.cloudstream4.theme.perfToMode
import com.mihon.presentation.localBackPress
import com.mihon.presentation.settings.collectAsState

/** Creates a compose view for this screen: injects the CloudStream theme, back press handling and device layout. */
internal fun Screen.createComposeView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
): View {
    return ComposeView(inflater.context).apply {
        // The composition is disposed when the view tree's lifecycle owner is destroyed, not when
        // the view is merely detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed) // TODO deal with save / restore state
        setContent {
            val settings = rememberAppSettings()
            val theme by settings.ui.theme.collectAsState()
            val primaryColor by settings.ui.primaryColor.collectAsState()
            // The layout value is resolved below: -1 on a device reporting television ui mode
            // gives TV, and an unrecognised value such as 3 falls back to PHONE.
            val layout by settings.ui.layout.collectAsState()
            val context = LocalContext.current
            // TODO add color contrast setting??, black font on light background with specific values

            val realLayout = DeviceLayout.layoutToFlag(context, layout)

            CloudStreamTheme(perfToMode(theme), perfToColor(primaryColor)) {
                // Fails with IllegalStateException when no owner is in scope, instead of silently
                // ignoring back presses.
                val onBackPressedDispatcher = checkNotNull(
                    LocalOnBackPressedDispatcherOwner.current) {
                    "No OnBackPressedDispatcherOwner was provided via LocalOnBackPressedDispatcherOwner"
                }.onBackPressedDispatcher
                // Keyed on the dispatcher so recompositions reuse one function reference; a new
                // bound reference would otherwise be created each time.
                val onBackPressedDispatcherFunction = remember(onBackPressedDispatcher) { onBackPressedDispatcher::onBackPressed }
                CompositionLocalProvider(
                    localBackPress provides onBackPressedDispatcherFunction,
                    DeviceLayout.LocalLayout provides realLayout
                ) {
                    // The qualified receiver is needed because inside apply `this` is the
                    // ComposeView, not the Screen.
                    this@createComposeView.Content()
                }
            }
        }
    }
}
