package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.RestliEncoder
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Builds the [HttpRequest]s of the SDK's Rest.li endpoints.
 */
internal object HttpRequestGenerator {
    /**
     * The URL is "https://<host><urlPath>?<queryParams>", or [Routes.SERVER_BASE_URL] in place of
     * "https://<host>" when it is set. The body is [body] when given, else [requestBodyMap] as one
     * JSON object, whose values that hold a JSON object or array are embedded as JSON.
     * includeAccessToken, which the token request passes, is not used: the access token is attached
     * later by the authenticated interceptor.
     */
    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    fun generate(
        method: HttpRequest.Method,
        urlPath: String,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        contentType: String = Routes.APPLICATION_JSON_CONTENT_TYPE,
        acceptType: String = Routes.APPLICATION_JSON_CONTENT_TYPE,
        headers: Map<String, String> = emptyMap(),
        queryParams: Map<String, String> = emptyMap(),
        requestBodyMap: Map<String, String>? = null,
        body: HttpRequestBody? = null,
        includeAccessToken: Boolean = false,
        host: String = Routes.LINKEDIN_HOST
    ): HttpRequest {
        val baseUrl = Routes.SERVER_BASE_URL ?: "${Routes.HTTPS_SCHEME}://$host"
        val query = queryParams.entries.joinToString("&") { (key, value) ->
            "$key=${RestliEncoder.getEncodedValue(JsonPrimitive(value))}"
        }
        val request = HttpRequest(baseUrl + urlPath + (if (query.isEmpty()) "" else "?$query"))
        request.method = method
        request.headers = mutableMapOf(
            Routes.RESPONSE_CONTENT_TYPE_KEY to acceptType,
            Routes.RESTLI_PROTOCOL_VERSION_KEY to Routes.RESTLI_PROTOCOL_VERSION_VALUE
        ).apply { putAll(headers) }
        request.body = body ?: requestBodyMap?.let { bodyMap ->
            HttpRequestBody(contentType) {
                buildJsonObject {
                    bodyMap.forEach { (key, value) -> put(key, toJsonElement(value, liUncaughtExceptionHandler)) }
                }.toString()
            }
        }
        return request
    }

    private fun toJsonElement(value: String, liUncaughtExceptionHandler: LiUncaughtExceptionHandler): JsonElement {
        if (!value.startsWith("{") && !value.startsWith("[")) return JsonPrimitive(value)
        return try {
            Json.parseToJsonElement(value)
        } catch (exception: IllegalArgumentException) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, { "Body value is not JSON" }, exception)
            JsonPrimitive(value)
        }
    }

    private const val LOG_TAG = "HttpRequestGenerator"
}
