package com.linkedin.audiencenetwork.core.logging

/**
 * Logger writing to logcat according to [logcatLoggingLevel].
 */
interface Logger {

  val logcatLoggingLevel: LogcatLoggingLevel

  /**
   * msg is a lambda so the text can be built only when needed. msg and throwable may both be null.
   */
  fun debug(classTag: String, msg: (() -> String?)? = null, throwable: Throwable? = null)
  fun warn(classTag: String, msg: (() -> String?)? = null, throwable: Throwable? = null)
  fun info(classTag: String, msg: (() -> String?)? = null, throwable: Throwable? = null)
  fun error(classTag: String, msg: (() -> String?)? = null, throwable: Throwable? = null)
}

/**
 * The trailing-lambda form, logger.debug(tag) { "message" }, without a throwable.
 */
fun Logger.debug(classTag: String, msg: () -> String?) = debug(classTag, msg, null)
fun Logger.warn(classTag: String, msg: () -> String?) = warn(classTag, msg, null)
