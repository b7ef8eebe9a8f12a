/*
 * Declares how a module's service is brought up, looked up and torn down; each initialize and
 * shutdown reports its outcome through complete instead of a return value.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext

/**
 * Entry point of an SDK module: initializes, hands out and shuts down its [Service].
 */
interface ServiceProvider<T : Service> {
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    )

    /**
     * Unlike the four-argument form, this one lets the caller pick the network service, the three
     * coroutine contexts, the logcat level, crash handling and the log tag prefix.
     */
    @Suppress("LongParameterList")
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String,
        complete: (Boolean) -> Unit
    )

    fun isInitialized(): Boolean

    fun getService(): T?

    fun shutdown(appContext: Context, complete: (Boolean) -> Unit)
}
