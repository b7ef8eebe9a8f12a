package com.linkedin.audiencenetwork.core.logging

/**
 * Logger writing to logcat according to [logcatLoggingLevel].
 */
interface Logger {

  val logcatLoggingLevel: LogcatLoggingLevel

  /**
   * msg is a lambda so the text can be built only when needed. msg and throwable may both be null.
   */
  fun debug(classTag: String, msg: (() -> Any)? = null, throwable: Throwable? = null)
  fun warn(classTag: String, msg: (() -> Any)? = null, throwable: Throwable? = null)
  fun info(classTag: String, msg: (() -> Any)? = null, throwable: Throwable? = null)
  fun error(classTag: String, msg: (() -> Any)? = null, throwable: Throwable? = null)
}
