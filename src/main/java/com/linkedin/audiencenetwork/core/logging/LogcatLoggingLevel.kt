package com.linkedin.audiencenetwork.core.logging

/**
 * Levels of logging to logcat.
 */
enum class LogcatLoggingLevel {
  /**
   * Declared from least to most verbose. DISABLED comes last, not below ERROR.
   */
  ERROR, // Only errors
  WARN, // Only errors and warning
  INFO, // Only errors, warning and info
  DEBUG, // Errors, warning, info and debug messages
  DISABLED // No logging
}
