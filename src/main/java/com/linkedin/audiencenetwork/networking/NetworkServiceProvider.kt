package com.linkedin.audiencenetwork.networking

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * Creates the SDK's [NetworkService] (Volley) and hands it what the core component builds.
 */
object NetworkServiceProvider {
    /**
     * Null when the network service could not be created.
     */
    fun createNetworkService(
        appContext: Context,
        gson: Gson,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext
    ): NetworkService? = try {
        VolleyNetworkServiceImpl(appContext, gson, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext)
    } catch (exception: RuntimeException) {
        null
    }

    /**
     * Only the SDK's own implementation takes these; a custom [NetworkService] brings its own.
     */
    fun inject(
        networkService: NetworkService,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        (networkService as? VolleyNetworkServiceImpl)?.inject(liUncaughtExceptionHandler, logger, telemetryService, mutex, clock)
    }
}
