/*
 * Tests how GpmWebViewException serializes and exposes its causes. toJson nests each cause under
 * "error", and a cause that is not a GpmWebViewException gets its class as domain and -1 as code.
 * The detail properties look only at the direct cause.
 */
package com.caltato.webview

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test

class GpmWebViewExceptionTest {
    /**
     * This is the bottom of the chain: a plain exception whose own IOException cause ends the JSON
     * nesting with no "error" key.
     */
    private val lowest = IllegalStateException("low", IOException("disk"))
    private val inner = GpmWebViewException("Inner", GpmWebViewErrorCode.ALREADY_OPEN, "open", lowest)

    @Test
    fun toJsonNestsTheChainOfCauses() {
        val outer = GpmWebViewException("Outer", GpmWebViewErrorCode.INVALID_URL, "outer", inner)
        assertEquals("""{"domain":"Outer","code":1,"message":"outer","error":""" +
                """{"domain":"Inner","code":2,"message":"open","error":""" +
                """{"domain":"class java.lang.IllegalStateException","code":-1,"message":"low","error":""" +
                """{"domain":"class java.io.IOException","code":-1,"message":"disk"}}}}""", outer.toJson().toString())
        // The detail values come from the direct cause, inner (code 2), and not from the plain
        // exceptions deeper down.
        assertEquals(listOf<Any>(2, "Inner", "open"), listOf(outer.detailCode, outer.detailDomain, outer.detailMessage))
    }

    @Test
    fun detailsOfOtherOrNoCausesAndTheFormatConstructor() {
        // A direct cause that is not a GpmWebViewException gives code 0 and an empty domain, but
        // its message "low" still comes through.
        assertEquals(listOf<Any>(0, "", "low"), listOf(inner.detailCode, inner.detailDomain, inner.detailMessage))
        val plain = GpmWebViewException("D", GpmWebViewErrorCode.INVALID_URL, null as String?)
        // With no cause and a null message, every detail and the message itself come back as empty
        // strings rather than null.
        assertEquals(listOf<Any>(0, "", "", ""), listOf(plain.detailCode, plain.detailDomain, plain.detailMessage, plain.message))
        assertEquals("bad url 3", GpmWebViewException("D", GpmWebViewErrorCode.INVALID_URL, "bad %s %d", "url", 3).message)
    }
}
