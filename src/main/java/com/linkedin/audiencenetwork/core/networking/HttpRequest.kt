package com.linkedin.audiencenetwork.core.networking

/**
 * Request for executing Http calls to clients.
 * All requests are POST Unless otherwise specified.
 *
 * [Method] defines the type of HTTP request [url] specifies
 * the recipient server URL. [headers] define additional information about
 * the request such as content type.
 */
class HttpRequest(val url: String) {

  enum class Method {
    GET, POST, PUT, DELETE, HEAD
  }

  /**
   * Should retry request in failure scenario or not.
   */
  var shouldRetryRequest = false

  /**
   * Method to be used to make Http call.
   */
  var method = Method.POST

  /**
   * Headers to be set prior to Http call.
   */
  var headers: MutableMap<String, String> = mutableMapOf()

  /**
   * Body to be sent in Http call.
   */
  var body: HttpRequestBody? = null

  /**
   * Extra metadata
   */
  var tag: String? = null

  /**
   * Renders a curl-like command. Headers appear in map iteration order. Body text appears only
   * when its printContent is set.
   */
  override fun toString(): String {
    // Building the cURL like response
    val stringBuilder = StringBuilder()
    stringBuilder.append("curl")
    stringBuilder.append(" -X ${method.name}")
    stringBuilder.append(" '$url'")
    headers.forEach { header -> stringBuilder.append(" -H '${header.key}: ${header.value}'") }
    // A null body adds nothing. A body that prints "" still adds one trailing space.
    body?.let { body -> stringBuilder.append(" $body") }  // Printing body of http request if exists
    return stringBuilder.toString()
  }
}
