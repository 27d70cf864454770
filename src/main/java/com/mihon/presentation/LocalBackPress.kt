package com.mihon.presentation

import androidx.compose.runtime.staticCompositionLocalOf

/** Goes back one screen; the fragment host provides the activity's back dispatcher. */
val localBackPress = staticCompositionLocalOf<() -> Unit> { {} }
