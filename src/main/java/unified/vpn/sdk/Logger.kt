/*
 * Wraps android.util.Log with one fixed tag. Verbose text is built with String.format, and errors
 * are logged with their message and stack trace.
 */
package unified.vpn.sdk

import android.util.Log

/**
 * Tagged logger over [Log].
 */
class Logger private constructor(private val tag: String) {

    fun verbose(format: String, vararg args: Any?) {
        Log.v(tag, String.format(format, *args))
    }

    fun error(throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }

    companion object {
        fun create(tag: String): Logger = Logger(tag)
    }
}
