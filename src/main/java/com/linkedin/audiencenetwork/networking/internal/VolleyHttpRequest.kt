/*
 * Connects the SDK's HttpRequest to Volley. Settings from the request (retry, tag, headers, body)
 * are applied when the request is built or when Volley asks for them. parseNetworkResponse records
 * the status code and turns the body into T. Volley then calls deliverResponse or deliverError,
 * and each one forwards to the listener. The status code is shared between parsing and delivery
 * through a volatile field. Because deliverError is overridden, Volley's own error listener is
 * passed as null.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A Volley [Request] for an [HttpRequest]: it sends the request's headers and body, parses the
 * response body into responseClass (a [JSONObject], a [String], or a class that [Gson] reads) and
 * reports the outcome, with the status code, to listener. Responses are never put in Volley's
 * cache, which holds the SDK's own data models.
 */
internal class VolleyHttpRequest<T>(
    private val request: HttpRequest,
    private val listener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val logger: Logger,
    private val gson: Gson,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val telemetryService: TelemetryService
) : Request<T>(toVolleyMethod(request.method), request.url, null) {
    /**
     * Set while parsing and read on delivery, which Volley does on different threads; it stays 0
     * until a response has been parsed.
     */
    @Volatile private var statusCode = 0

    init {
        // With caching off, Volley never serves or stores these responses.
        setShouldCache(false)
        // Only requests that allow retries get Volley's default retry count; otherwise the first
        // timeout or error is final.
        val retries = if (request.shouldRetryRequest) DefaultRetryPolicy.DEFAULT_MAX_RETRIES else 0
        setRetryPolicy(DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, retries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // The tag lets the request queue cancel all requests sharing it.
        setTag(request.tag)
    }

    /**
     * Sends exactly the request's map, which already holds the accept and Rest.li protocol headers
     * added by the request generator.
     */
    override fun getHeaders(): Map<String, String> = request.headers

    /**
     * With no body, Volley's default form content type is used.
     */
    override fun getBodyContentType(): String = request.body?.contentType ?: super.getBodyContentType()

    /**
     * The body block runs on every call, so the text is built when Volley sends it; a null body
     * sends nothing.
     */
    override fun getBody(): ByteArray? = request.body?.contentBlock?.invoke()?.toByteArray(Charsets.UTF_8)

    @Suppress("UNCHECKED_CAST")
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        // Recorded before parsing, so deliverResponse can report the code even though Volley
        // passes only the parsed value.
        statusCode = response.statusCode
        return try {
            // The charset comes from the Content-Type header, defaulting to UTF-8; missing data is
            // read as an empty string.
            val text = String(response.data ?: ByteArray(0), Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
            val parsed: Any? = when (responseClass) {
                String::class.java -> text
                // A blank body, such as that of a 204, becomes an empty JSONObject instead of a
                // parse error.
                JSONObject::class.java -> if (text.isBlank()) JSONObject() else JSONObject(text)
                else -> gson.fromJson(text, responseClass)
            }
            // A null cache entry matches setShouldCache(false); the cast is unchecked but follows
            // the responseClass branch above.
            Response.success(parsed as T, null)
        } catch (exception: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, { "Failed to parse the response of $url" }, exception)
            // Volley hands this ParseError to deliverError, whose missing networkResponse turns
            // the code into NO_STATUS_CODE, -1, even though the server answered.
            Response.error(ParseError(exception))
        }
    }

    /**
     * Volley delivers on its delivery thread, the main thread by default, so listener.onSuccess
     * runs there.
     */
    override fun deliverResponse(response: T) {
        logger.debug(LOG_TAG, { "$statusCode from $url" })
        listener.onSuccess(HttpResponse(statusCode, response))
    }

    override fun deliverError(error: VolleyError) {
        // A timeout or connection error has no response and gives -1; an HTTP 404 gives 404.
        val code = error.networkResponse?.statusCode ?: HttpResponseListener.NO_STATUS_CODE
        val reason = error.message ?: error.toString()
        logger.warn(LOG_TAG, { "Request to $url failed with $code: $reason" })
        // The event is sent for every final error of a retriable request, parse errors included,
        // and its time comes from the system clock, not from an injected Clock.
        if (request.shouldRetryRequest) {
            // The report is launched and not awaited, so the listener is told of the failure
            // without waiting for telemetry.
            CoroutineScope(ioCoroutineContext).launch {
                telemetryService.reportEvent(
                    TelemetryEvent(
                        TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED,
                        TelemetryEventSeverity.WARNING,
                        System.currentTimeMillis(),
                        "$url failed after its retries with $code"
                    )
                )
            }
        }
        listener.onFailure(reason, code)
    }

    private companion object {
        const val LOG_TAG = "VolleyHttpRequest"

        /**
         * The when is exhaustive, so a new HttpRequest.Method fails to compile until it is mapped
         * to a Volley constant.
         */
        fun toVolleyMethod(method: HttpRequest.Method): Int = when (method) {
            HttpRequest.Method.GET -> Method.GET
            HttpRequest.Method.POST -> Method.POST
            HttpRequest.Method.PUT -> Method.PUT
            HttpRequest.Method.DELETE -> Method.DELETE
            HttpRequest.Method.HEAD -> Method.HEAD
        }
    }
}
