package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Utility class related to exceptions
 */
object ExceptionUtils {

    /**
     * Enable safe mode for exception handling.
     */
    fun enableSafeMode() {
        isSafeModeEnabled = true
    }

    /**
     * Disable safe mode for exception handling.
     * SafeMode is off by default.
     */
    fun disableSafeMode() {
        isSafeModeEnabled = false
    }

    /**
     * Indicates whether safe mode for exception handling is enabled.
     */
    var isSafeModeEnabled = false
        /**
         * Only enableSafeMode and disableSafeMode can change this flag, and it starts false.
         */
        private set
}
