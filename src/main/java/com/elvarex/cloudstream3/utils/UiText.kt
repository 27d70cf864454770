/*
 * Defers string formatting until a Context is available.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import androidx.annotation.StringRes

/** A string resource with its format arguments, resolved when a context is at hand. */
class UiText(@StringRes val id: Int, val args: List<Any>) {
    /**
     * The arguments are spread into getString's format arguments in order.
     */
    fun asString(context: Context): String = context.getString(id, *args.toTypedArray())
}

/**
 * The varargs are copied into a List, so the array passed in can change afterwards without
 * affecting the text.
 */
fun txt(@StringRes id: Int, vararg args: Any): UiText = UiText(id, args.toList())
