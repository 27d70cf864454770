package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.IdRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.mvvm.logError

/**
 * View and window helpers that work without a Compose context.
 */
object UIHelper {
    /** Navigates the activity's NavController to the destination or action [navigation]. */
    fun Activity?.navigate(@IdRes navigation: Int, arguments: Bundle? = null) {
        // Looks only at the activity's top-level fragments for a NavHostFragment; a
        // non-FragmentActivity, or no host, returns without doing anything.
        val host = (this as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.firstNotNullOfOrNull { it as? NavHostFragment } ?: return
        try {
            // NavController throws when the id is not reachable from the current destination; that
            // error is logged.
            host.navController.navigate(navigation, arguments)
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /** Puts [text] on the clipboard under [label]. */
    fun clipboardHelper(label: UiText, text: CharSequence) {
        // Prefers the foreground activity and falls back to the application context; with neither,
        // nothing is copied.
        val context = CommonActivity.activity ?: CloudStreamApp.context ?: return
        try {
            // The safe cast means a missing service copies nothing instead of throwing.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText(label.asString(context), text))
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /** Dismisses the dialog if it shows and [activity] is still alive. */
    fun Dialog?.dismissSafe(activity: Activity?) {
        // Dismissing the dialog of a finishing or destroyed activity can throw, so those cases
        // return early, as do null and hidden dialogs.
        if (this?.isShowing != true || activity == null || activity.isFinishing || activity.isDestroyed) return
        try {
            dismiss()
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /** Colors the navigation bar with the theme's color attribute [attr]. */
    @Suppress("DEPRECATION")
    fun setNavigationBarColorCompat(activity: Activity, @AttrRes attr: Int) {
        val value = TypedValue()
        // resolveRefs=true follows references, so a theme attribute that points to a color
        // resource yields the color value in data.
        if (activity.theme.resolveAttribute(attr, value, true)) {
            // navigationBarColor is deprecated on newer APIs, which is what the Suppress above is
            // for.
            activity.window.navigationBarColor = value.data
        }
    }

    /** Lets the content draw behind the system bars. */
    fun enableEdgeToEdgeCompat(activity: Activity) {
        // With false the app handles insets itself; fixSystemBarsPadding is the matching way to
        // keep views clear of the bars.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Pads [view] by the status bar's height at the top and, with [applyNav], by the navigation
     * bar at the sides and bottom, on top of its own padding.
     */
    fun fixSystemBarsPadding(view: View, applyNav: Boolean = true) {
        // The view's own padding is captured once. Each insets pass starts from it, so with
        // paddingTop 8 and a status bar of 24 the top padding stays 32 instead of growing on every
        // pass.
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(
                left = left + if (applyNav) bars.left else 0,
                top = top + bars.top,
                right = right + if (applyNav) bars.right else 0,
                bottom = bottom + if (applyNav) bars.bottom else 0,
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // This asks for an insets pass now, so a view that is already attached gets padded without
        // waiting for the next one.
        ViewCompat.requestApplyInsets(view)
    }
}
