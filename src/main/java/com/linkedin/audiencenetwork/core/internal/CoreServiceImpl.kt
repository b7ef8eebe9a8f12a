/*
 * Implements the core service with three separate jobs. initialize sets a volatile flag on the
 * default context and reports to the caller on the main context. fetchBidderToken encodes the
 * client description and reports telemetry on success and on failure. Every app component callback
 * that is added is kept in a list so that shutdown can unregister it. The data provider and
 * telemetry service come through Providers and are resolved on each use, not at construction.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks
import android.content.Context
import android.util.Base64
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts last, after networking and authentication. It makes the bidder token on the device, as
 * the Base64 of the client description, and registers the app component callbacks of the other
 * services.
 */
@Singleton
class CoreServiceImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
    private val telemetryService: Provider<TelemetryService>,
    private val clock: Clock
) : CoreService {
    /**
     * Written by the coroutine that initialize launches and by shutdown, and read by isInitialized
     * on any thread, so it is volatile.
     */
    @Volatile private var isCoreServiceInitialized = false
    /**
     * Guarded by its own monitor; shutdown needs it to unregister exactly what was registered.
     */
    private val appComponentCallbacks = mutableListOf<ComponentCallbacks>()

    override fun initialize(complete: (Boolean) -> Unit) {
        // Returns at once; the flag is set and complete is called later, and complete only ever
        // receives true here.
        CoroutineScope(defaultCoroutineContext).launch {
            isCoreServiceInitialized = true
            logger.debug(LOG_TAG, { "initialize() success" })
            // complete runs on the main context, so callers can touch UI from it.
            withContext(mainCoroutineContext) { complete(true) }
        }
    }

    override fun isInitialized(): Boolean = isCoreServiceInitialized

    /**
     * The token is the Base64 of the UTF-8 bytes of the JSON client, with NO_WRAP so it has no
     * line breaks; for example "{}" becomes "e30=". An exception raised while reporting the
     * success event also lands in the catch, so the caller then gets null.
     */
    override suspend fun fetchBidderToken(): String? = withContext(defaultCoroutineContext) {
        try {
            val client = lanSdkDataProvider.get().getLanSdkClientInJSONFormat()
            val token = Base64.encodeToString(client.toByteArray(), Base64.NO_WRAP)
            reportEvent(TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE, TelemetryEventSeverity.INFO, null)
            token
        } catch (exception: Exception) {
            logger.warn(LOG_TAG, { "Failed to generate the bidder token" }, exception)
            // The failure event carries the exception message, which may be null.
            reportEvent(TelemetryEventType.BIDDER_TOKEN_GENERATION_FAILED, TelemetryEventSeverity.CRITICAL, exception.message)
            null
        }
    }

    /**
     * A new wrapper is made on every call, so the same lambda added twice is registered twice and
     * is unregistered twice at shutdown.
     */
    override fun addAppComponentCallback(callback: () -> Unit) {
        val componentCallback = AppComponentCallback(callback, logger, defaultCoroutineContext)
        synchronized(appComponentCallbacks) { appComponentCallbacks.add(componentCallback) }
        // Registration happens outside the lock; only the list itself is guarded.
        appContext.registerComponentCallbacks(componentCallback)
    }

    override fun shutdown() {
        isCoreServiceInitialized = false
        synchronized(appComponentCallbacks) {
            // Unregistering and clearing in one synchronized block keeps an add from slipping in
            // between the two steps.
            appComponentCallbacks.forEach { appContext.unregisterComponentCallbacks(it) }
            appComponentCallbacks.clear()
        }
    }

    /**
     * The event time comes from the injected clock, not from System directly.
     */
    private fun reportEvent(type: TelemetryEventType, severity: TelemetryEventSeverity, description: String?) {
        telemetryService.get().reportEvent(
            TelemetryEvent(type, severity, clock.getCurrentTimestamp().getTimestampInMillis(), description)
        )
    }

    private companion object {
        const val LOG_TAG = "CoreServiceImpl"
    }
}
