/*
 * Logs throwables to Logcat under one tag. A formatter flattens a throwable and its causes into
 * one string, and safe turns a throw into a logged null.
 */
package com.elvarex.cloudstream3.mvvm

import android.util.Log

private const val TAG = "LogError"

/** Logs [throwable] with its stack trace. */
fun logError(throwable: Throwable) {
    Log.e(TAG, throwable.getStackTracePretty())
}

/**
 * Gives the extension its own JVM name; otherwise it would clash with the top-level
 * logError(Throwable) in the same file class.
 */
@JvmName("logErrorOf")
fun Throwable.logError() = logError(this)

/** [block]'s value, or null when it throws (the throwable is logged). */
fun <T> safe(block: () -> T): T? = try {
    block()
} catch (t: Throwable) {
    logError(t)
    null
}

/** The throwable's class and message, then one line per stack frame. */
fun Throwable.getStackTracePretty(): String = buildString {
    append(this@getStackTracePretty.javaClass.name)
    if (message != null) append(": ").append(message)
    stackTrace.forEach { append("\n    at ").append(it) }
    // Recurses into each cause. For a chain A then B, A's frames come first, then "Caused by: B"
    // with B's frames.
    cause?.let { append("\nCaused by: ").append(it.getStackTracePretty()) }
}
