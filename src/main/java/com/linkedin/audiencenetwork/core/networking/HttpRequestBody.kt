package com.linkedin.audiencenetwork.core.networking

import androidx.annotation.OpenForTesting

/**
 *  Body of Http call containing content and content-type information.
 */
open class HttpRequestBody(
  val contentType: String,
  val contentBlock: () -> String // Evaluated lazily, only when used
) {

  /**
   * Should log content in request or not.
   * It's of high value to preserve it for tests. For general use-cases,
   * we can skip logging Http call content
   */
  // Visible for testing
  @get:OpenForTesting
  var printContent: Boolean = false

  override fun toString(): String {
    return if (printContent) {
      // contentBlock is invoked on every call. Empty content gives "" instead of an empty --data
      // flag. For example, content "ab" gives --data $'ab'.
      contentBlock.invoke().takeIf { it.isNotEmpty() }?.let { "--data $'$it'" } ?: ""
    } else {
      "" // defaults to empty string.
    }
  }
}
