/*
 * Runs HTTP requests through a Volley RequestQueue, gated by optional HttpInterceptors, and keeps
 * kotlinx-serialization JSON models in that queue's cache. inject has to be called before any
 * other method, because the logger, mutex, clock, exception handler and telemetry service are
 * lateinit and each of them is read elsewhere. initialize works on the IO context under the mutex:
 * it starts the queue unless a shared-preferences flag asks for shutdown-only init, sets the
 * initialized flag, and reports that flag on the main context. shutdown clears the flag and stops
 * the queue, and isInitialized reads the flag from any thread.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context
import com.android.volley.Cache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.logging.debug
import com.linkedin.audiencenetwork.core.logging.warn
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext

/**
 * Implementation of {@link NetworkService} using Volley
 *
 * @property appContext Abstract class Context serving as the interface to the global information about the application environment
 * @property defaultCoroutineContext The default coroutine context that can be used if not CPU intensive
 * @property mainCoroutineContext A coroutine context that can be used to interact with the application UI
 */
open class VolleyNetworkServiceImpl(
    private val appContext: Context,
    private val gson: Gson,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext
) : NetworkService {
    private val queue: RequestQueue = Volley.newRequestQueue(appContext)
    /**
     * The flag is volatile because it is written from IO coroutines and read by isInitialized on
     * other threads; shutdown writes it without holding the mutex.
     */
    @Volatile
    private var isVolleyNetworkServiceInitialized = false
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var logger: Logger
    private lateinit var telemetryService: TelemetryService
    /**
     * Serializes concurrent initialize calls, so the check of the flag and queue.start() cannot
     * interleave between two callers.
     */
    private lateinit var mutex: Mutex
    private lateinit var clock: Clock

    /**
     * Inject and initialize objects that cannot be constructor injected
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.telemetryService = telemetryService
        this.mutex = mutex
        this.clock = clock
    }

    /**
     * Returns at once, and the result arrives later through complete on the main context; a second
     * call while already initialized only logs and reports the current flag.
     */
    override fun initialize(complete: (success: Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("VolleyNetworkServiceImpl") { "initialize()" }
            mutex.withLock {
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug("VolleyNetworkServiceImpl") { "already initialized" }
                } else {
                    // Stays empty on the normal path, so the debug line then shows "initialize()"
                    // with nothing inside the parentheses.
                    var initializeScenario = ""
                    val initForShutdown =
                        appContext.getSharedPreferences(
                            "init_for_shutdown_shared_preferences",
                            Context.MODE_PRIVATE
                        ).getBoolean(
                            "initialization_for_shutdown",
                            false
                        )
                    // In the for_shutdown case the queue is not started here, yet the service is
                    // still marked initialized below.
                    if (initForShutdown) {
                        initializeScenario = "for_shutdown"
                    } else {
                        queue.start()
                    }
                    isVolleyNetworkServiceInitialized = true
                    logger.debug("VolleyNetworkServiceImpl") {
                        "initialize($initializeScenario) success? $isVolleyNetworkServiceInitialized"
                    }
                }
                // complete runs while the mutex is still held, so a concurrent initialize waits
                // until this callback returns.
                withContext(mainCoroutineContext) {
                    complete(isVolleyNetworkServiceInitialized)
                }
            }
        }
    }

    override fun isInitialized(): Boolean {
        return isVolleyNetworkServiceInitialized
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, which sends the request straight to the queue
        // with no interception.
        execute(
            request,
            listener,
            responseClass,
            listOfNotNull(httpInterceptor)
        )
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug("VolleyNetworkServiceImpl") { "execute(): $request" }
        val responseListener = object : HttpResponseListener<T> {
            // Each response is shown to the interceptors that took the request, then passed on.
            override fun onSuccess(httpResponse: HttpResponse<T>) {
                httpInterceptors.filter { it.shouldIntercept(request) }.forEach { it.intercept(httpResponse) }
                listener.onSuccess(httpResponse)
            }

            override fun onFailure(errorMessage: String, statusCode: Int) {
                // Failures get a response with the status code and a null body, so interceptors
                // also see failed calls.
                val httpResponse = HttpResponse<T>(statusCode, null)
                httpInterceptors.filter { it.shouldIntercept(request) }.forEach { it.intercept(httpResponse) }
                listener.onFailure(errorMessage, statusCode)
            }
        }
        val volleyHttpRequest = VolleyHttpRequest(
            request,
            responseListener,
            responseClass,
            liUncaughtExceptionHandler,
            logger,
            gson,
            ioCoroutineContext,
            telemetryService
        )
        // shouldIntercept may be called up to three times per request (any, all, and again on the
        // response), so interceptors need to answer it consistently.
        if (httpInterceptors.isEmpty()) {
            logger.debug("VolleyNetworkServiceImpl") { "no HttpInterceptors" }
            logger.debug("VolleyNetworkServiceImpl") { "adding request to queue: $request" }
            queue.add(volleyHttpRequest)
            return
        } else {
            // shouldIntercepted true means at least one HttpInterceptor should be used.
            // If and only if all HttpInterceptors decide to skip this request, it can be added directly to the queue
            val shouldIntercepted =
                httpInterceptors.any { it.shouldIntercept(request) }
            if (!shouldIntercepted) {
                logger.debug("VolleyNetworkServiceImpl") { "all HttpInterceptors skip the request" }
                logger.debug("VolleyNetworkServiceImpl") { "adding request to queue: $request" }
                queue.add(volleyHttpRequest)
                return
            }
            // all stops at the first false, so interceptors after a rejecting one are never asked
            // to intercept. Example with A (intercepts, proceeds), B (skips) and C (intercepts,
            // rejects): A intercepts, B counts as true, C returns false, and the result is false.
            val shouldProceed = httpInterceptors.all { httpInterceptor ->
                // Only intercept request that the interceptor is supposed to do
                if (httpInterceptor.shouldIntercept(request)) {
                    httpInterceptor.intercept(request).proceed
                } else {
                    // Treat request that the interceptor not supposed to process as proceed
                    true
                }
            }
            if (shouldProceed) {
                logger.debug("VolleyNetworkServiceImpl") { "request intercepted: $request" }
                logger.debug("VolleyNetworkServiceImpl") { "adding request to queue: $request" }
                queue.add(volleyHttpRequest)
                return
            } else {
                logger.warn("VolleyNetworkServiceImpl") { "an HttpInterceptor rejected the request" }
                // This goes to the caller's listener directly, not through the wrapper, so
                // interceptors get no response callback for a rejected request and it never
                // reaches the queue.
                listener.onFailure("One of the HttpInterceptors doesn't want to proceed, request is returned")
                return
            }
        }
    }

    @Throws(SerializationException::class)
    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<*>,
        value: T,
        ttl: Long?
    ) {
        val entry = Cache.Entry()
        @Suppress("UNCHECKED_CAST")
        entry.data = Json.encodeToString(serializer as SerializationStrategy<T>, value).encodeToByteArray()
        entry.lastModified = clock.getCurrentTimestamp().getTimestampInMillis()
        // Volley's isExpired compares ttl against the current wall-clock milliseconds, so ttl
        // works as an absolute expiry time. A null ttl becomes Long.MAX_VALUE, so the entry never
        // expires.
        entry.ttl = ttl ?: Long.MAX_VALUE
        queue.cache.put(key, entry)
    }

    override fun <T> getCachedDataModel(
        key: String,
        deserializer: DeserializationStrategy<*>
    ): T? {
        // Only SerializationException is caught, so other errors from the cache or the cast reach
        // the caller. The handler reports the decode failure and may rethrow in debug builds;
        // otherwise the method returns null.
        return try {
            // A missing key, an entry past its ttl, or an entry without data, yields null without
            // attempting to decode.
            val data = queue.cache[key]?.takeUnless { it.isExpired }?.data?.decodeToString()
            data?.let {
                @Suppress("UNCHECKED_CAST")
                Json.decodeFromString(deserializer as DeserializationStrategy<T>, it)
            }
        } catch (ex: SerializationException) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("VolleyNetworkServiceImpl", throwable = ex)
            null
        }
    }

    override fun removeDataFromCache(key: String): Boolean {
        // The lookup comes first so the result tells whether an entry existed. The lookup and the
        // remove are two separate cache calls, not one atomic step.
        return if (queue.cache[key] == null) {
            false
        } else {
            queue.cache.remove(key)
            true
        }
    }

    override fun shutdown() {
        // Runs asynchronously, so isInitialized can still return true for a short time after
        // shutdown returns. It also does not take the mutex that initialize holds.
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("VolleyNetworkServiceImpl") { "shutdown()" }
            isVolleyNetworkServiceInitialized = false
            queue.stop()
        }
    }
}
