package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl.Companion.LOG_TAG
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

internal class SendEventsResponseListener(
    private val impl: TelemetryServiceImpl,
    private val eventsBufferQueue: ArrayDeque<JsonObject>,
    private val sentEvents: List<JsonObject>
) : HttpResponseListener<JSONObject> {
    /**
     * The sent batch was already taken out of the queue, so the events reported since stay in it.
     */
    override fun onSuccess(response: HttpResponse<JSONObject>) {
        impl.logger.debug(LOG_TAG, { "Telemetry events sent successfully: $response" })
    }

    /**
     * The batch goes back to the front of the queue, so its events go out again with that queue's
     * next dispatch.
     */
    override fun onFailure(reason: String, httpStatusCode: Int) {
        impl.logger.warn(LOG_TAG, { "Failed to send telemetry events. Reason: $reason, HTTP status code: $httpStatusCode" })
        synchronized(impl) { eventsBufferQueue.addAll(0, sentEvents) }
    }
}
