/*
 * Carries a domain string and an error code through a RuntimeException and renders the whole cause
 * chain as nested JSON. toJson writes domain, code value and message, then recurses into the cause
 * under "error". A nested GpmWebViewException contributes its own toJson, while any other
 * Throwable is described by its class, code -1 and message. toString returns that JSON text, and
 * the detail properties read code, domain and message from the direct cause only.
 */
package com.caltato.webview

import android.content.ContentValues
import android.util.Log

import com.caltato.webview.internal.Logger

import org.json.JSONObject

class GpmWebViewException : RuntimeException {

    private val domain: String
    private val code: GpmWebViewErrorCode

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?) : super(message) {
        this.domain = domain
        this.code = code
    }

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?, cause: Throwable?) :
            super(message, cause) {
        this.domain = domain
        this.code = code
    }

    /**
     * Builds the message with String.format, then delegates to the message-only constructor, so no
     * cause is set.
     */
    constructor(domain: String, code: GpmWebViewErrorCode, format: String?, vararg args: Any?) :
            this(domain, code, String.format(format!!, *args))

    constructor(domain: String, code: GpmWebViewErrorCode, cause: Throwable?) : super(cause) {
        this.domain = domain
        this.code = code
    }

    private fun causeToJson(cause: Throwable): JSONObject {
        return if (cause is GpmWebViewException) {
            cause.toJson()
        } else {
            JSONObject().apply {
                put("domain", cause.javaClass.toString())
                put("code", DEFAULT_THROWABLE_ERROR_CODE)
                put("message", cause.message)
                // Stops the recursion when a throwable lists itself as its own cause.
                if (cause.cause != null && cause.cause !== cause) {
                    put("error", causeToJson(cause.cause!!))
                }
            }
        }
    }

    private fun isCauseIsMe(): Boolean {
        return cause === this
    }

    /**
     * Zero when the cause is absent, is not a GpmWebViewException, or is this same exception;
     * detailDomain falls back to "" in the same cases.
     */
    val detailCode: Int
        get() = when {
            cause is GpmWebViewException && !isCauseIsMe() -> {
                (cause as GpmWebViewException).code.value
            }
            else -> 0
        }

    val detailDomain: String
        get() = when {
            cause is GpmWebViewException && !isCauseIsMe() -> {
                (cause as GpmWebViewException).domain
            }
            else -> ""
        }

    val detailMessage: String
        get() = cause?.message ?: ""

    /**
     * Never null: a missing message reads as "".
     */
    override val message: String
        get() = super.message ?: ""

    fun toJson(): JSONObject {
        return JSONObject().apply {
            try {
                put("domain", domain)
                put("code", code.value)
                put("message", message)
                cause?.let { cause ->
                    if (!isCauseIsMe()) {
                        put("error", causeToJson(cause))
                    }
                }
            } catch (e: Exception) {
                Logger.e(ContentValues.TAG, Log.getStackTraceString(e))
            }
        }
    }

    override fun toString(): String {
        return toJson().toString()
    }

    companion object {
        const val serialVersionUID: Long = 1L
        private const val DEFAULT_THROWABLE_ERROR_CODE = -1
    }
}
