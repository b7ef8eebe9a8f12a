/*
 * Buffers telemetry events as JSON in three queues, one per severity. A queue is posted to the
 * telemetry endpoint when it reaches its size limit, when a report asks for a forced send, or when
 * the app component callback flushes all three. reportEvent and sendEvents share this instance's
 * lock: a batch is copied and cleared under it, then sent from a new coroutine on the IO context.
 * The response listener gets the same queue, so a failed batch is pushed back to its front.
 * shutdown drops whatever is buffered.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/**
 * With singleton scope the injector supplies one instance, so all reporters share these queues and
 * this lock.
 */
@Singleton
class TelemetryServiceImpl @Inject constructor(
    @ModuleType("CORE_MODULE") val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>
) : TelemetryService {
    /**
     * The queues where events are stored before being dispatched to the server. Events are
     * reported from any thread, so every access to them holds this service's lock.
     */
    private val infoEventsBufferQueue = ArrayDeque<JsonObject>(MAX_INFO_QUEUE_SIZE)
    /**
     * The constructor argument is only the starting capacity; a queue can hold more, for example
     * after a failed batch is put back in front of newer events.
     */
    private val warningEventsBufferQueue = ArrayDeque<JsonObject>(MAX_WARNING_QUEUE_SIZE)
    private val criticalEventsBufferQueue = ArrayDeque<JsonObject>(MAX_CRITICAL_QUEUE_SIZE)

    init {
        // Registered once, when the instance is built; each app component callback then flushes
        // every queue.
        coreService.addAppComponentCallback { forceSendEvents() }
    }

    /**
     * Locks on this instance, the same monitor that sendEvents and the response listener take, so
     * the synchronized block inside sendEvents re-enters it without blocking.
     */
    @Synchronized
    override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) {
        logEvent(event, forceSend)
        val json = Json.encodeToJsonElement(TelemetryEvent.serializer(), event).jsonObject

        // Example: with 14 INFO events queued, the 15th brings the size to MAX_INFO_QUEUE_SIZE and
        // all 15 are sent; a lone CRITICAL event with forceSend set is sent at once, together with
        // any CRITICAL events already queued.
        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                infoEventsBufferQueue.add(json)
                // The check is >= rather than ==. After a failed send the batch returns to the
                // queue, which stays at or above the limit, so each new event retries it.
                if (infoEventsBufferQueue.size >= MAX_INFO_QUEUE_SIZE || forceSend) {
                    logger.debug(LOG_TAG, { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" })
                    sendEvents(infoEventsBufferQueue)
                }
            }
            TelemetryEventSeverity.WARNING -> {
                warningEventsBufferQueue.add(json)
                if (warningEventsBufferQueue.size >= MAX_WARNING_QUEUE_SIZE || forceSend) {
                    logger.debug(LOG_TAG, { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" })
                    sendEvents(warningEventsBufferQueue)
                }
            }
            TelemetryEventSeverity.CRITICAL -> {
                criticalEventsBufferQueue.add(json)
                if (criticalEventsBufferQueue.size >= MAX_CRITICAL_QUEUE_SIZE || forceSend) {
                    logger.debug(LOG_TAG, { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" })
                    sendEvents(criticalEventsBufferQueue)
                }
            }
        }
    }

    /**
     * Empties the queues in the order INFO, WARNING, CRITICAL, each as a separate request; an
     * empty queue sends nothing because sendEvents returns early.
     */
    override fun forceSendEvents() {
        logger.debug(LOG_TAG, { "Force sending all buffered telemetry events" })
        logger.debug(LOG_TAG, { "Dispatching ${infoEventsBufferQueue.size} INFO events to the server" })
        sendEvents(infoEventsBufferQueue)
        logger.debug(LOG_TAG, { "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server" })
        sendEvents(warningEventsBufferQueue)
        logger.debug(LOG_TAG, { "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server" })
        sendEvents(criticalEventsBufferQueue)
    }

    /**
     * Sends a list of TelemetryEvents to the server. The batch is taken out of the queue when this
     * is called, so events reported while it is in flight wait for the queue's next dispatch, and
     * a failed send puts it back.
     */
    private fun sendEvents(eventsBufferQueue: ArrayDeque<JsonObject>) {
        // toList copies before clear, so the coroutine below works on a batch that later reports
        // cannot change.
        val events = synchronized(this) { eventsBufferQueue.toList().also { eventsBufferQueue.clear() } }
        if (events.isEmpty()) {
            // Abort the call since there's nothing to be sent
            return
        }

        // A fresh scope per batch runs the request off the caller's thread, so reportEvent returns
        // without waiting for the network.
        CoroutineScope(ioCoroutineContext).launch {
            val lanSdkClientJSON = lanSdkDataProvider.get().getLanSdkClientInJSONFormat()

            // The events list's toString joins each object's JSON text between brackets, so the
            // body carries the batch as a JSON array string; lanSdkDataProvider is resolved only
            // now, at send time.
            val request = HttpRequestGenerator.generate(
                method = HttpRequest.Method.POST,
                urlPath = TELEMETRY_ENDPOINT,
                headers = mapOf(RESTLI_METHOD_HEADER to "action"),
                requestBodyMap = mapOf(
                    "lanSdkClient" to lanSdkClientJSON,
                    "events" to events.toString()
                ),
                queryParams = mapOf("action" to "submit"),
                contentType = DEFAULT_CONTENT_TYPE,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler
            )

            // The listener gets the live queue and the batch, so a failed send puts the batch back.
            networkService.execute(
                request,
                SendEventsResponseListener(this@TelemetryServiceImpl, eventsBufferQueue, events),
                responseClass = JSONObject::class.java
            )
        }
    }

    /**
     * Clearing runs later on the IO context, so the queues may still hold events when this
     * returns; buffered events are dropped rather than sent.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(LOG_TAG, { "Shutting down the telemetry service" })

            // Inside the coroutine, this refers to the scope, so the lock names the service to
            // match reportEvent's monitor.
            synchronized(this@TelemetryServiceImpl) {
                infoEventsBufferQueue.clear()
                warningEventsBufferQueue.clear()
                criticalEventsBufferQueue.clear()
            }
        }
    }

    /**
     * Maps severity to log level (INFO to info, WARNING to warn, CRITICAL to error), passing the
     * message as a lambda rather than a built string.
     */
    private fun logEvent(event: TelemetryEvent, forceSend: Boolean) {
        val msg = { "Reporting telemetry event (forceSend: $forceSend): $event" }

        when (event.severity) {
            TelemetryEventSeverity.INFO -> logger.info(LOG_TAG, msg)
            TelemetryEventSeverity.WARNING -> logger.warn(LOG_TAG, msg)
            TelemetryEventSeverity.CRITICAL -> logger.error(LOG_TAG, msg)
        }
    }

    companion object {
        internal const val LOG_TAG = "TelemetryServiceImpl"
        /**
         * Smaller limits for higher severity mean fewer events wait before a send: 5 CRITICAL
         * events trigger a dispatch, against 15 INFO.
         */
        private const val MAX_INFO_QUEUE_SIZE = 15
        private const val MAX_WARNING_QUEUE_SIZE = 10
        private const val MAX_CRITICAL_QUEUE_SIZE = 5
        /**
         * Requests go as POST to this path with the query action=submit and an X-RestLi-Method
         * header of action.
         */
        private const val TELEMETRY_ENDPOINT = "/lanSdkTelemetryEvents"
        private const val RESTLI_METHOD_HEADER = "X-RestLi-Method"
        private const val DEFAULT_CONTENT_TYPE = "application/json"
    }
}
