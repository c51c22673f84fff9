/*
 * Holds the settings for a web view screen as one serializable object, built step by step through
 * the nested Builder. Each Builder setter overwrites one private field and returns the same
 * Builder so calls can be chained. build() then copies the current field values into the private
 * constructor in declaration order. The built object keeps every property as a var, so code
 * holding it can still change any setting afterwards. Because it is Serializable, it can be passed
 * wherever Java serialization is used, provided every property value is itself serializable.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * The constructor is private, so new instances come from Builder.build() rather than direct calls.
 * As a data class, equals and hashCode cover all constructor properties. Since those properties
 * are vars, changing one after the object is stored in a hash-based collection changes its hash
 * code.
 */
data class GpmWebViewConfiguration private constructor(
    var style: GpmWebViewStyle,
    var orientation: Int,
    var isClearCookie: Boolean,
    var isClearCache: Boolean,
    var backgroundColor: Int,
    var isNavigationBarVisible: Boolean,
    var title: String?,
    var isBackButtonVisible: Boolean,
    var isForwardButtonVisible: Boolean,
    var isCloseButtonVisible: Boolean,
    var navigationBarColor: Int,
    var supportMultipleWindows: Boolean,
    var userAgentString: String?,
    var addJavascript: String?,
    var hasPosition: Boolean,
    var positionX: Int,
    var positionY: Int,
    var hasSize: Boolean,
    var sizeWidth: Int,
    var sizeHeight: Int,
    var hasMargins: Boolean,
    var marginsLeft: Int,
    var marginsTop: Int,
    var marginsRight: Int,
    var marginsBottom: Int,
    var isBackButtonCloseCallbackUsed: Boolean,
    var schemeCommandList: List<String>?
) : Serializable {
    /**
     * The Builder holds defaults until a setter replaces them, and no setter validates its input.
     * build() reads the fields at call time, so one Builder can produce several configurations,
     * each reflecting the setters called so far.
     */
    class Builder {
        private var style = GpmWebViewStyle.FULLSCREEN
        private var orientation = 0
        private var isClearCookie = false
        private var isClearCache = false
        /**
         * Colors are stored as packed ARGB ints from android.graphics.Color, the same form that
         * backgroundColor() and navigationBarColor() expect.
         */
        private var backgroundColor = Color.WHITE
        private var isNavigationBarVisible = true
        private var title: String? = null
        private var isBackButtonVisible = true
        private var isForwardButtonVisible = false
        private var isCloseButtonVisible = false
        /**
         * Color.parseColor is an Android framework call run each time a Builder is created.
         * Creating a Builder therefore needs the Android runtime, not just a plain JVM.
         */
        private var navigationBarColor = Color.parseColor("#4B96E6")
        private var supportMultipleWindows = false
        private var userAgentString: String? = null
        private var addJavascript: String? = null
        /**
         * Each hasX flag is a separate field from the values it groups. Setting positionX or
         * positionY does not set hasPosition, so a caller must set both. The same holds for
         * hasSize with its sizes and hasMargins with its four margins.
         */
        private var hasPosition = false
        private var positionX = 0
        private var positionY = 0
        private var hasSize = false
        private var sizeWidth = 0
        private var sizeHeight = 0
        private var hasMargins = false
        private var marginsLeft = 0
        private var marginsTop = 0
        private var marginsRight = 0
        private var marginsBottom = 0
        private var isBackButtonCloseCallbackUsed = false
        /**
         * Null by default, and it stays null unless schemeCommandList() is called.
         */
        private var schemeCommandList: List<String>? = null

        fun style(style: GpmWebViewStyle): Builder {
            this.style = style
            return this
        }

        fun orientation(orientation: Int): Builder {
            this.orientation = orientation
            return this
        }

        fun isClearCookie(isClearCookie: Boolean): Builder {
            this.isClearCookie = isClearCookie
            return this
        }

        fun isClearCache(isClearCache: Boolean): Builder {
            this.isClearCache = isClearCache
            return this
        }

        fun backgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun isNavigationBarVisible(isNavigationBarVisible: Boolean): Builder {
            this.isNavigationBarVisible = isNavigationBarVisible
            return this
        }

        fun title(title: String?): Builder {
            this.title = title
            return this
        }

        fun isBackButtonVisible(isBackButtonVisible: Boolean): Builder {
            this.isBackButtonVisible = isBackButtonVisible
            return this
        }

        fun isForwardButtonVisible(isForwardButtonVisible: Boolean): Builder {
            this.isForwardButtonVisible = isForwardButtonVisible
            return this
        }

        fun isCloseButtonVisible(isCloseButtonVisible: Boolean): Builder {
            this.isCloseButtonVisible = isCloseButtonVisible
            return this
        }

        fun navigationBarColor(navigationBarColor: Int): Builder {
            this.navigationBarColor = navigationBarColor
            return this
        }

        fun supportMultipleWindows(supportMultipleWindows: Boolean): Builder {
            this.supportMultipleWindows = supportMultipleWindows
            return this
        }

        fun userAgentString(userAgentString: String?): Builder {
            this.userAgentString = userAgentString
            return this
        }

        /**
         * The parameter is named javaScript, but the value lands in the addJavascript field. A
         * null argument clears any script set earlier.
         */
        fun addJavascript(javaScript: String?): Builder {
            addJavascript = javaScript
            return this
        }

        fun hasPosition(hasPosition: Boolean): Builder {
            this.hasPosition = hasPosition
            return this
        }

        fun positionX(positionX: Int): Builder {
            this.positionX = positionX
            return this
        }

        fun positionY(positionY: Int): Builder {
            this.positionY = positionY
            return this
        }

        fun hasSize(hasSize: Boolean): Builder {
            this.hasSize = hasSize
            return this
        }

        fun sizeWidth(sizeWidth: Int): Builder {
            this.sizeWidth = sizeWidth
            return this
        }

        fun sizeHeight(sizeHeight: Int): Builder {
            this.sizeHeight = sizeHeight
            return this
        }

        fun hasMargins(hasMargins: Boolean): Builder {
            this.hasMargins = hasMargins
            return this
        }

        fun marginsLeft(marginsLeft: Int): Builder {
            this.marginsLeft = marginsLeft
            return this
        }

        fun marginsTop(marginsTop: Int): Builder {
            this.marginsTop = marginsTop
            return this
        }

        fun marginsRight(marginsRight: Int): Builder {
            this.marginsRight = marginsRight
            return this
        }

        fun marginsBottom(marginsBottom: Int): Builder {
            this.marginsBottom = marginsBottom
            return this
        }

        fun isBackButtonCloseCallbackUsed(isBackButtonCloseCallbackUsed: Boolean): Builder {
            this.isBackButtonCloseCallbackUsed = isBackButtonCloseCallbackUsed
            return this
        }

        /**
         * The list reference is stored as given and not copied. Later changes to a mutable list
         * passed here show up in every configuration built from it. For serialization to succeed,
         * the list object itself must be serializable.
         */
        fun schemeCommandList(schemeCommandList: List<String>?): Builder {
            this.schemeCommandList = schemeCommandList
            return this
        }

        /**
         * Arguments are passed by position, so their order must match the constructor parameters
         * exactly. Swapping two adjacent Ints, such as marginsLeft and marginsTop, or two adjacent
         * Booleans would still compile but put values in the wrong properties.
         */
        fun build(): GpmWebViewConfiguration {
            return GpmWebViewConfiguration(
                style,
                orientation,
                isClearCookie,
                isClearCache,
                backgroundColor,
                isNavigationBarVisible,
                title,
                isBackButtonVisible,
                isForwardButtonVisible,
                isCloseButtonVisible,
                navigationBarColor,
                supportMultipleWindows,
                userAgentString,
                addJavascript,
                hasPosition,
                positionX,
                positionY,
                hasSize,
                sizeWidth,
                sizeHeight,
                hasMargins,
                marginsLeft,
                marginsTop,
                marginsRight,
                marginsBottom,
                isBackButtonCloseCallbackUsed,
                schemeCommandList
            )
        }
    }
}
