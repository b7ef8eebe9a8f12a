/*
 * Sends a tracking event to a fixed event endpoint as a JSON POST and suspends the caller until
 * the network layer answers. On the IO context, send builds a request body whose JSON is produced
 * only when its content block is invoked. It wraps that body in a POST through
 * HttpRequestGenerator and hands it to NetworkService.execute. A listener turns the callback
 * result into a ResultWrapper, so callers await one value instead of handling callbacks.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.core.tracking.TrackingService

import javax.inject.Inject
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer

import org.json.JSONObject

/**
 * This is a simple service which blindly sends whatever event is dropped to it. For more detail -
 * @see TrackingService
 */
class TrackingServiceImpl @Inject constructor(
    private val networkService: NetworkService,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) : TrackingService {
    /**
     * HTTP failures come back as ResultWrapper.Failure values rather than as exceptions.
     */
    override suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>): ResultWrapper<Any?> =
        withContext(ioCoroutineContext) {

            // The lambda is stored, not run here, so both encodings happen only when contentBlock
            // is invoked.
            val body = HttpRequestBody("application/json") {
                // With encodeDefaults on, properties still at their default values are written
                // into the JSON instead of being omitted.
                val json = Json { encodeDefaults = true }
                // Event Body
                val eventBody = json.encodeToJsonElement(
                    (event.eventBodySerializer) as SerializationStrategy<Any>,
                    event.eventBody
                )
                // Event Info
                val eventInfo =
                    (json.encodeToJsonElement(json.serializersModule.serializer<EventInfo>(), event.eventInfo))
                // The payload is one object with exactly two keys, shaped like
                // {"eventBody":{...},"eventInfo":{...}}.
                buildJsonObject {
                    put("eventBody", eventBody)
                    put("eventInfo", eventInfo)
                }.toString()
            }


            // The host and path are constants, so every event goes to the same endpoint.
            val httpRequest = HttpRequestGenerator.generate(
                method = HttpRequest.Method.POST,
                urlPath = "/event",
                body = body,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler,
                host = "events.example"
            )
            // Bridges the callback API: the coroutine stays suspended until one of the listener
            // methods resumes it.
            return@withContext suspendCancellableCoroutine { continuation ->
                networkService.execute(httpRequest, object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        // Skips resuming a continuation that is already cancelled or completed,
                        // since a second resume is not allowed.
                        if (continuation.isActive) {
                            // The parsed JSONObject response is discarded; only the fact of
                            // success is reported.
                            continuation.resume(ResultWrapper.SuccessWithoutData, null)
                        }
                    }

                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        if (continuation.isActive) {
                            // The status code is folded into additionalInfo as text, so a 503
                            // gives "HTTP Status Code: 503".
                            continuation.resume(
                                ResultWrapper.Failure(reason, additionalInfo = "HTTP Status Code: $httpStatusCode"),
                                null
                            )
                        }
                    }
                }, JSONObject::class.java)
            }
        }
}
