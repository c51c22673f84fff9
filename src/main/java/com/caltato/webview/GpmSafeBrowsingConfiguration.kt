package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * Class to indicate configuration
 * for the Safe Browsing screen.
 */
data class GpmSafeBrowsingConfiguration private constructor(

    /**
     * The color of navigation bar (top part).
     */
    var navigationBarColor: Int

) : Serializable {

    class Builder {

        /**
         * Default used when navigationBarColor is never called on this Builder.
         */
        private var navigationBarColor = Color.parseColor("#4B96E6")

        fun build(): GpmSafeBrowsingConfiguration {
            // The constructor is private, so build is the only way to get an instance.
            return GpmSafeBrowsingConfiguration(navigationBarColor)
        }

        fun navigationBarColor(value: Int): Builder {
            navigationBarColor = value
            return this
        }
    }
}
