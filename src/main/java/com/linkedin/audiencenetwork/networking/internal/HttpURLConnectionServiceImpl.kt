/*
 * Implements NetworkService on top of HttpURLConnection, running each request on the IO coroutine
 * context. Interceptors may stop a request before it is sent. Otherwise the connection is opened
 * and HttpURLConnectionHelper reads the response, with Gson turning the body into the requested
 * class. inject must run before initialize, execute or shutdown, because those use the lateinit
 * logger and mutex. The cache methods keep nothing.
 */
package com.linkedin.audiencenetwork.networking.internal

import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

class HttpURLConnectionServiceImpl(
    @VisibleForTesting internal val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : NetworkService {

    //region Injections.
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    @VisibleForTesting internal lateinit var logger: Logger
    private lateinit var mutex: Mutex
    /**
     * Must be called before any other method, because reading an unset lateinit field throws
     * UninitializedPropertyAccessException.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        mutex: Mutex
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }
    //endregion

    //region Initializable.
    @Volatile
    @VisibleForTesting
    internal var isHttpURLConnectionServiceInitialized = false
    /**
     * Calling this again has no further effect: a second call only logs, and complete still gets
     * true, because the flag is true after either branch.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "Initializing HttpURLConnectionService" })
            // The injected mutex makes concurrent initialize calls take turns, so only one of them
            // sets the flag.
            mutex.withLock {
                if (isHttpURLConnectionServiceInitialized) {
                    logger.debug(TAG, { "HttpURLConnectionService is already initialized" })
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }

                // The completion callback is delivered on the main context.
                withContext(mainCoroutineContext) {
                    // The mutex is still held while the callback runs, so a waiting initialize
                    // call resumes only after this callback returns.
                    complete(isHttpURLConnectionServiceInitialized)
                }
            }
        }
    }
    /**
     * The flag is volatile, so a caller on any thread sees the latest value written by the IO
     * coroutines.
     */
    override fun isInitialized(): Boolean = isHttpURLConnectionServiceInitialized
    //endregion

    //region NetworkService.
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, so the request is sent without any
        // interception.
        val httpInterceptors = if (httpInterceptor != null) listOf(httpInterceptor) else emptyList()
        execute(request, listener, responseClass, httpInterceptors)
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug(TAG, { "Executing request: ${request.url}" })
        CoroutineScope(ioCoroutineContext).launch {
            // Interceptors run in list order. The first one that intercepts and returns proceed =
            // false ends the loop: later interceptors are skipped, no connection is opened, and
            // the caller gets onFailure.
            for (httpInterceptor in httpInterceptors) {
                val shouldIntercept = httpInterceptor.shouldIntercept(request)
                if (shouldIntercept) {
                    val intercept = httpInterceptor.intercept(request)
                    if (!intercept.proceed) {
                        val errorMessage = "One of the HttpInterceptors doesn't want to proceed, returning the request"
                        logger.warn(TAG, { errorMessage })
                        listener.onFailure(errorMessage)
                        return@launch
                    }
                }
            }

            // Passes the interceptors, the request and the caller's listener together, so the
            // helper reports the parsed result through this wrapper.
            val internalHttpResponseListener = ResponseListener(httpInterceptors, request, listener)
            with(URL(request.url).openConnection() as HttpURLConnection) {
                // Request fields must be set before connect(), because HttpURLConnection rejects
                // request properties once connected.
                HttpURLConnectionHelper.addFieldsInRequest(this, request)
                try {
                    connect()
                    // Any exception from connect() or from handling the response goes to onFailure
                    // with its message. The finally block disconnects in both the success and
                    // failure cases.
                    HttpURLConnectionHelper.handleNetworkResponse(this, responseClass, internalHttpResponseListener, gson, logger)
                } catch (exception: Exception) {
                    logger.error(TAG, { "Exception while executing the request: ${exception.message}" })
                    listener.onFailure("Exception while executing the request: ${exception.message}")
                } finally {
                    disconnect()
                }
            }
        }
    }

    /**
     * The flag is reset in a launched coroutine without the mutex, so isInitialized can still
     * return true right after this call returns.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "Shutting down HttpURLConnectionService" })
            isHttpURLConnectionServiceInitialized = false
        }
    }

    /**
     * No cache is kept: reads always return null and puts are discarded.
     */
    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<*>): T? = null
    override fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<*>, value: T, ttl: Long?) {}

    /**
     * Always returns true, even though there is actually no cache to remove data from.
     */
    override fun removeDataFromCache(key: String): Boolean = true
    //endregion

    companion object {
        private const val TAG = "HttpURLConnectionServiceImpl"
    }
}
