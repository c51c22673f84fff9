/*
 * Wraps android.util.Log so every line carries a fixed prefix and the tag, and drops any message
 * whose priority is below logLevel. The default VERBOSE is the lowest of Log's priority constants,
 * so every level passes.
 */
package com.caltato.webview.internal

import android.util.Log

internal object Logger {
    var logLevel = Log.VERBOSE

    private fun println(priority: Int, tag: String, msg: String) {
        // Setting logLevel to Log.WARN, for example, suppresses v, d and i.
        if (priority >= logLevel) {
            Log.println(priority, tag, "$LOG_PREFIX[$tag] $msg")
        }
    }

    fun v(tag: String, msg: String) {
        println(Log.VERBOSE, tag, msg)
    }

    fun d(tag: String, msg: String) {
        println(Log.DEBUG, tag, msg)
    }

    fun i(tag: String, msg: String) {
        println(Log.INFO, tag, msg)
    }

    fun w(tag: String, msg: String) {
        println(Log.WARN, tag, msg)
    }

    fun e(tag: String, msg: String) {
        println(Log.ERROR, tag, msg)
    }

    fun wtf(tag: String, msg: String) {
        println(Log.ASSERT, tag, msg)
    }

    private const val LOG_PREFIX = "[GPM][WebView][Android]"
}
