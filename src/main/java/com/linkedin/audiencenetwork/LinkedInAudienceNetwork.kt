package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The main SDK entrypoint.
 */
object LinkedInAudienceNetwork {
    /**
     * Set by initialize(). Reading them before that throws UninitializedPropertyAccessException,
     * except where shutdown falls back to defaults.
     */
    private lateinit var defaultCoroutineContext: CoroutineContext
    private lateinit var mainCoroutineContext: CoroutineContext
    private lateinit var ioCoroutineContext: CoroutineContext
    /**
     * Written from the default coroutine and read from any thread, so writes must be visible
     * across threads.
     */
    @Volatile
    var bidderToken: String? = null
        private set

    /**
     * Short form for callers that take every default: logging disabled, graceful crash handling
     * on, and the "LanSdk" tag prefix. complete runs on Dispatchers.Main.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) {
        initialize(
            appContext,
            clientVersion,
            clientApiKey,
            null,
            Dispatchers.Default,
            Dispatchers.Main,
            Dispatchers.IO,
            LogcatLoggingLevel.DISABLED,
            true,
            "LanSdk",
            complete
        )
    }

    @Suppress("LongParameterList")
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService? = null,
        defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
        mainCoroutineContext: CoroutineContext = Dispatchers.Main,
        ioCoroutineContext: CoroutineContext = Dispatchers.IO,
        logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully: Boolean = true,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // These are assigned before the isInitialized check, so a repeat call still replaces the
        // contexts later used by fetchBidderToken and shutdown, even though Core is not
        // re-initialized.
        this.defaultCoroutineContext = defaultCoroutineContext
        this.ioCoroutineContext = ioCoroutineContext
        this.mainCoroutineContext = mainCoroutineContext
        // Start a coroutine on the default coroutine context - this is where we perform
        // the Bidder Token fetching.
        CoroutineScope(defaultCoroutineContext).launch {
            // If the SDK has already been initialized, don't do so again.
            if (isInitialized) {
                logger?.info(TAG, { "LinkedIn Audience Network SDK is already initialized" })
                withContext(mainCoroutineContext) {
                    // Run the caller's completion block.
                    complete(true)
                }
                return@launch
            }
            val initializationResult = suspendCancellableCoroutine { initComplete ->
                CoreServiceProvider.initialize(
                    appContext,
                    clientVersion,
                    clientApiKey,
                    customNetworkServiceImpl,
                    defaultCoroutineContext,
                    mainCoroutineContext,
                    ioCoroutineContext,
                    logcatLoggingLevel,
                    handleSdkCrashesGracefully,
                    prefixTag
                ) { isInitialized ->
                    // Resume from a coroutine on the default context, only while the continuation is still active.
                    CoroutineScope(defaultCoroutineContext).launch {
                        if (initComplete.isActive) {
                            // The isActive check skips resuming a continuation that was cancelled,
                            // because resuming it would throw. The resume runs in a new coroutine
                            // on the default context, whatever thread Core calls back on.
                            initComplete.resume(isInitialized, null)
                        }
                    }
                }
            }
            // On failure bidderToken is left unchanged: null on a first attempt, or the token from
            // an earlier success.
            if (!initializationResult) {
                logger?.warn(TAG, { "LinkedIn Audience Network SDK failed to initialize" })
            } else {
                // Fetch our bidder token from Core.
                bidderToken = fetchBidderToken()
                logger?.info(TAG, { "Bidder token fetched" })
            }
            // Use the main coroutine context to call the caller's completion block.
            withContext(mainCoroutineContext) {
                // complete always runs on mainCoroutineContext, on both the success and the
                // failure path.
                complete(initializationResult)
            }
        }
    }

    val isInitialized: Boolean
        get() = CoreServiceProvider.isInitialized()

    /**
     * Shutdown the SDK. If the SDK was not initialized yet, it is initialized for shutdown first.
     */
    fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // Fall back to the default dispatchers if initialize was never called.
        if (!::defaultCoroutineContext.isInitialized) {
            // Only the default and main contexts get fallbacks here. ioCoroutineContext stays
            // unset until initialize runs.
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }
        // Perform the shutdown in a coroutine on the default coroutine context.
        CoroutineScope(defaultCoroutineContext).launch {
            logger?.info(TAG, { "Shutting down LinkedIn Audience Network SDK" })
            // Initialize Core for shutdown, which will initialize it if needed
            val shutdownInitialized = initializeForShutdown(appContext)
            logger?.info(TAG, { "Initialized for shutdown: $shutdownInitialized" })
            if (shutdownInitialized) {
                // The result from Core's shutdown is passed straight to the caller's completion
                // block.
                CoreServiceProvider.shutdown(appContext) { complete(it) }
            } else {
                withContext(mainCoroutineContext) {
                    complete(false)
                }
            }
        }
    }

    val version: String
        get() = CoreServiceProvider.getVersion()

    internal val logger: Logger?
        get() = CoreServiceProvider.getComponent()?.logcatLogger()

    private suspend fun fetchBidderToken(): String? {
        // Run on the default coroutine context.
        return withContext(defaultCoroutineContext) {
            // A missing service yields a null token, while complete is still called with true.
            val coreService = CoreServiceProvider.getService() ?: run {
                logger?.warn(TAG, { "Core service is not available, cannot fetch bidder token" })
                return@withContext null
            }
            coreService.fetchBidderToken()
        }
    }

    /**
     * Initialize Core for a SDK shutdown. If the SDK was not previously initialized, we'll initialize it
     * now.
     *
     * @return A Boolean indicating if the SDK has been initialized (`true`), or failed to initialize
     * (`false`).
     */
    private suspend fun initializeForShutdown(appContext: Context): Boolean =
        suspendCancellableCoroutine { shutdownInitializationComplete ->
            if (this.isInitialized) {
                // Initialize core utilities such as logging.
                ServiceUtils.initializeForShutdown(appContext, skipServiceCreation = false)
                // With the SDK already initialized, notify the completion block immediately.
                if (shutdownInitializationComplete.isActive) {
                    // Resumes at once, on the thread running this block, without waiting for any
                    // callback.
                    shutdownInitializationComplete.resume(true, null)
                }
            } else {
                // We haven't initialized the SDK, so initialize it now - service creation is skipped.
                ServiceUtils.initializeForShutdown(appContext, skipServiceCreation = true)
                // Now re-call initialize() with dummy data.
                initialize(
                    appContext,
                    "fakeClientVersion",
                    "fakeClientApiKey"
                ) { isInitialized ->
                    // Continue on the default coroutine context.
                    CoroutineScope(defaultCoroutineContext).launch {
                        // Reset Core utilities for shutdown with service creation enabled.
                        ServiceUtils.initializeForShutdown(appContext, skipServiceCreation = false)
                        // Only resume while the continuation is still active.
                        if (shutdownInitializationComplete.isActive) {
                            // This runs after initialize() has already switched to
                            // mainCoroutineContext for its completion block, so the flow hops back
                            // to the default context before the second ServiceUtils call and the
                            // resume.
                            shutdownInitializationComplete.resume(isInitialized, null)
                        }
                    }
                }
            }
        }

    private const val TAG = "LinkedInAudienceNetwork"
}
