package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl.Companion.LOG_TAG
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

internal class SendEventsResponseListener(
    private val impl: TelemetryServiceImpl,
    private val eventsBufferQueue: ArrayDeque<JsonObject>
) : HttpResponseListener<JSONObject> {
    /**
     * Empties the queue instance this listener was built with, which is the same queue the service
     * keeps buffering into.
     */
    override fun onSuccess(response: HttpResponse<JSONObject>) {
        impl.logger.debug(LOG_TAG, { "Telemetry events sent successfully: $response" })
        eventsBufferQueue.clear()
    }

    /**
     * The queue is left as it is, so its events go out again with that queue's next dispatch.
     */
    override fun onFailure(reason: String, httpStatusCode: Int) {
        impl.logger.warn(LOG_TAG, { "Failed to send telemetry events. Reason: $reason, HTTP status code: $httpStatusCode" })
    }
}
