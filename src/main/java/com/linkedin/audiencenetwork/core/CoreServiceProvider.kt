package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Service provider for the core service. This is the main class to use for the Core SDK. */
object CoreServiceProvider : ServiceProvider<Service> {
    /**
     * The version of the SDK.
     *
     * @return The version of the SDK.
     */
    fun getVersion(): String = "0.0.6"

    /**
     * Guards only the creation of coreComponent, so concurrent initialize calls build at most one
     * component.
     */
    private val mutex = Mutex()

    /**
     * Volatile because isInitialized, getService and logger read this field from any thread
     * without taking the mutex.
     */
    @Volatile private var coreComponent: CoreComponent? = null

    private lateinit var defaultCoroutineContext: CoroutineContext

    private lateinit var mainCoroutineContext: CoroutineContext

    private var networkServiceImpl: NetworkService? = null

    /**
     * Initialize the service with the app context, client version, client API key, and callback to
     * execute when initialization is complete.
     *
     * This method can only be called once, ideally from code that executes at startup of an app.
     * All subsequent invocations of this method are essentially no-ops, except that the client
     * callback is passed true if the service was already successfully initialized.
     *
     * @param appContext The app context.
     * @param clientVersion The client version.
     * @param clientApiKey The client API key.
     * @param complete A callback to execute when initialization is complete.
     */
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) {
        initialize(
            appContext = appContext,
            clientVersion = clientVersion,
            clientApiKey = clientApiKey,
            customNetworkServiceImpl = null,
            defaultCoroutineContext = Dispatchers.Default,
            mainCoroutineContext = Dispatchers.Main,
            ioCoroutineContext = Dispatchers.IO,
            logcatLoggingLevel = LogcatLoggingLevel.DISABLED,
            handleSdkCrashesGracefully = true,
            prefixTag = "LanSdk",
            complete = complete
        )
    }

    /**
     * Initialize the service. This method can only be called once. If it is called again, it will
     * just trigger the completion callback with an info message that CoreService is already
     * initialized.
     *
     * @param appContext The Android [Context] for the application.
     * @param clientVersion The client version.
     * @param clientApiKey The client API key.
     * @param customNetworkServiceImpl An optional [NetworkService]; if set, will bypass creation in
     *   CoreServiceProvider.
     * @param defaultCoroutineContext The default [CoroutineContext]; used for most work, except for
     *   IO and main thread.
     * @param mainCoroutineContext The Main thread [CoroutineContext].
     * @param ioCoroutineContext The IO [CoroutineContext].
     * @param logcatLoggingLevel Which logging level to use when logging to logcat.
     * @param handleSdkCrashesGracefully Whether the SDK should attempt to handle crashes which are
     *   determined to have originated from the SDK in a graceful fashion.
     * @param prefixTag The prefix tag used for log messages from the Core SDK.
     * @param complete A callback to execute when initialization is complete.
     */
    override fun initialize(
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
    ) {
        // Stored before launching so that a later shutdown reuses these contexts. Every initialize
        // call overwrites them, even one that turns out to be a no-op.
        CoreServiceProvider.mainCoroutineContext = mainCoroutineContext
        CoreServiceProvider.defaultCoroutineContext = defaultCoroutineContext
        CoroutineScope(defaultCoroutineContext).launch {
            // This check runs outside the mutex, so two overlapping calls can both reach the else
            // branch. The lock in initCoreAndMarkCompletion keeps the first component.
            if (isInitialized()) {
                logger?.info("CoreServiceProvider", { "CoreService is already initialized" })
                withContext(mainCoroutineContext) {
                    complete(true)
                }
            } else {
                val gson = GsonBuilder().create()
                // A component that is kept keeps its network service, so none is created for it.
                val networkServiceImpl =
                    customNetworkServiceImpl
                        ?: coreComponent?.networkService()
                        ?: NetworkServiceProvider.createNetworkService(
                            appContext,
                            gson,
                            defaultCoroutineContext,
                            mainCoroutineContext,
                            ioCoroutineContext
                        )
                // Assigned before the null check, so a failed attempt leaves the field null rather
                // than keeping an earlier value.
                CoreServiceProvider.networkServiceImpl = networkServiceImpl
                if (networkServiceImpl == null) {
                    logger?.warn(
                        "CoreServiceProvider",
                        { "NetworkService is unavailable, CoreService was not initialized" }
                    )
                    withContext(mainCoroutineContext) {
                        complete(false)
                    }
                    return@launch
                } else {
                    initCoreAndMarkCompletion(
                        appContext = appContext,
                        clientVersion = clientVersion,
                        clientApiKey = clientApiKey,
                        networkServiceImpl = networkServiceImpl,
                        defaultCoroutineContext = defaultCoroutineContext,
                        mainCoroutineContext = mainCoroutineContext,
                        ioCoroutineContext = ioCoroutineContext,
                        logcatLoggingLevel = logcatLoggingLevel,
                        handleSdkCrashesGracefully = handleSdkCrashesGracefully,
                        gson = gson,
                        prefixTag = prefixTag,
                        complete = complete
                    )
                }
            }
        }
    }

    internal suspend fun initCoreAndMarkCompletion(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        networkServiceImpl: NetworkService,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        gson: Gson,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        withContext(defaultCoroutineContext) {
            // Only the first caller builds the component with its arguments. Later callers reuse
            // it, and their configuration values are not applied to it.
            mutex.withLock {
                if (coreComponent == null) {
                    coreComponent =
                        DaggerCoreComponent.factory()
                            .create(
                                appContext,
                                clientVersion,
                                clientApiKey,
                                networkServiceImpl,
                                defaultCoroutineContext,
                                mainCoroutineContext,
                                ioCoroutineContext,
                                logcatLoggingLevel,
                                handleSdkCrashesGracefully,
                                gson,
                                prefixTag
                            )
                }
            }
            // This should be guaranteed to be non-null -- we'll only get here if we're either
            // creating the CoreComponent ourselves, or synchronizing successfully.
            val component = coreComponent
            if (component != null) {
                // Hands the component's exception handler, logger, telemetry, mutex and clock to
                // the network service before it is initialized.
                NetworkServiceProvider.inject(
                    networkServiceImpl,
                    component.liUncaughtExceptionHandler(),
                    component.logcatLogger(),
                    component.telemetryService(),
                    component.mutex(),
                    component.clock()
                )
                // Runs in this order: network service, then authentication, then core service. The
                // first two callbacks are empty, so only the core service result reaches the
                // caller.
                networkServiceImpl.initialize {}
                // Authenticate after NetworkService is initialized but before CoreService.
                component.authenticationService().initialize {}
                // The result is delivered from a new coroutine on the default context and then
                // switched to the main context. This keeps logging off the core service's callback
                // thread.
                component.coreService().initialize { result ->
                    CoroutineScope(defaultCoroutineContext).launch {
                        if (result) {
                            logger?.info("CoreServiceProvider", { "CoreService is initialized" })
                        } else {
                            logger?.warn("CoreServiceProvider", { "CoreService failed to initialize" })
                        }
                        withContext(mainCoroutineContext) { complete(result) }
                    }
                }
            } else {
                logger?.info(
                    "CoreServiceProvider",
                    { "CoreComponent is unavailable, CoreService was not initialized" }
                )
                withContext(mainCoroutineContext) { complete(false) }
            }
        }
    }

    /**
     * Checks if the service is initialized.
     *
     * @return True if the service is initialized.
     */
    override fun isInitialized(): Boolean =
        coreComponent?.coreService()?.isInitialized() ?: false

    /**
     * The [CoreService] instance used by all services.
     *
     * @return The [CoreService] instance used by all services.
     */
    override fun getService(): CoreService? {
        return if (isInitialized()) {
            coreComponent?.coreService()
        } else {
            // Logs only when a component exists but its core service is not initialized. Otherwise
            // the logger is null and the call is skipped.
            logger?.error("CoreServiceProvider", { "CoreService is not initialized" })
            null
        }
    }

    /**
     * Shuts down the service and cleans up the instance. This method cleans up the instance of the
     * class which is a full reset, and it will require the service to be reinitialized.
     *
     * @param appContext The app context.
     * @param complete A callback to execute when the service is shut down and cleaned up.
     */
    override fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // Shutdown can be called before initialize ever ran, so the lateinit contexts fall back to
        // the platform dispatchers instead of throwing.
        if (!this::defaultCoroutineContext.isInitialized) {
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!this::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }
        CoroutineScope(defaultCoroutineContext).launch {
            logger?.info("CoreServiceProvider", { "Shutting down CoreService" })
            // Captured as a local so the nested callback resumes on the same context even if
            // initialize overwrites the field meanwhile.
            val defaultContext = defaultCoroutineContext
            // Makes sure the SDK is initialized so that its services can be shut down.
            val shutdownResult =
                suspendCancellableCoroutine<Boolean> { continuation ->
                    if (isInitialized()) {
                        ServiceUtils.initializeForShutdown(appContext, false)
                        // A continuation that was cancelled while waiting is not resumed.
                        if (continuation.isActive) {
                            continuation.resume(true)
                        }
                    } else {
                        // The SDK is not initialized, so it is brought up with placeholder client
                        // values to get a component whose services can be shut down. If that
                        // fails, the result is false and nothing is torn down.
                        ServiceUtils.initializeForShutdown(appContext, true)
                        initialize(
                            appContext,
                            "fakeClientVersion",
                            "fakeClientApiKey"
                        ) { initialized ->
                            CoroutineScope(defaultContext).launch {
                                // The initialize callback can arrive after the shutdown coroutine
                                // was cancelled, so the resume is skipped in that case.
                                if (continuation.isActive) {
                                    continuation.resume(initialized)
                                }
                            }
                        }
                    }
                }
            // Logs nothing when no component exists, because the logger comes from the component.
            logger?.info("CoreServiceProvider", { "Initialized for shutdown: $shutdownResult" })
            // Services are stopped in roughly the reverse order of startup, and stored key-values
            // are cleared before telemetry stops. Clearing coreComponent makes isInitialized
            // false, so the next initialize builds a fresh component.
            if (shutdownResult) {
                coreComponent?.coreService()?.shutdown()
                coreComponent?.authenticationService()?.shutdown()
                coreComponent?.networkService()?.shutdown()
                coreComponent?.keyValueStore()?.clear()
                coreComponent?.telemetryService()?.shutdown()
                coreComponent = null
            }
            withContext(mainCoroutineContext) {
                complete(shutdownResult)
            }
        }
    }

    /**
     * Returns null before the first successful component creation and after shutdown.
     */
    fun getComponent(): CoreComponent? = coreComponent

    /**
     * Null until the component is created, so messages logged before that point are dropped.
     */
    internal val logger: Logger?
        get() = coreComponent?.logcatLogger()
}
