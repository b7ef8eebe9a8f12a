/*
 * Assembles the SDK's core services with Dagger so other modules can pull them from one graph.
 * Runtime values are passed once through Factory.create and bound as instances. MainModule maps
 * interfaces to their implementation classes and builds platform objects, the core logger, the
 * key-value store and WorkManager. The component's accessor methods expose each binding to other
 * modules. None of the @Provides methods here carries a scope annotation, so Dagger runs them
 * again on every request.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.SemaphorePermits
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.internal.tracking.TrackingServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.logging.debug
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpInterceptorType
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.core.tracking.TrackingService
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import java.util.Calendar
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

@Singleton
@Component(modules = [CoreComponent.MainModule::class])
interface CoreComponent {

    @Module
    interface MainModule {

        @Binds
        fun bindLiUncaughtExceptionHandler(
            liUncaughtExceptionHandlerImpl: LiUncaughtExceptionHandlerImpl
        ): LiUncaughtExceptionHandler

        @Binds
        fun bindCoreService(coreServiceImpl: CoreServiceImpl): CoreService

        @Binds
        fun bindCapabilitiesHelper(capabilitiesHelperImpl: CapabilitiesHelperImpl): CapabilitiesHelper

        @Binds
        fun bindAuthenticationService(authenticationServiceImpl: AuthenticationServiceImpl): AuthenticationService

        @Binds
        fun bindTrackingService(trackingServiceImpl: TrackingServiceImpl): TrackingService

        @Binds
        fun bindTelemetryService(telemetryServiceImpl: TelemetryServiceImpl): TelemetryService

        @Binds
        fun bindLanSdkDataProvider(lanSdkDataProviderImpl: LanSdkDataProviderImpl): LanSdkDataProvider

        @Binds
        fun bindClock(clockImpl: ClockImpl): Clock

        companion object {
            /**
             * The logger is qualified with CORE_MODULE, so only injection points carrying that
             * same qualifier receive it, and it tags its output with MODULE_NAME.
             */
            @Provides
            @ModuleType("CORE_MODULE")
            fun provideCoreLogcatLogger(
                appContext: Context,
                logcatLoggingLevel: LogcatLoggingLevel,
                @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String,
                @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext
            ): Logger {
                return LogcatLogger(appContext, ioCoroutineContext, prefixTag, MODULE_NAME, logcatLoggingLevel)
            }

            /**
             * The store receives a Mutex from provideMutex, so its lock is not shared with other
             * consumers of that binding, and it is named by MODULE_NAME.
             */
            @Provides
            @ModuleType("CORE_MODULE")
            fun provideCoreKeyValueStoreImpl(
                appContext: Context,
                @ModuleType("CORE_MODULE") logger: Logger,
                @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
                liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
                mutex: Mutex,
                gson: Gson
            ): KeyValueStore {
                return KeyValueStoreImpl(
                    appContext,
                    MODULE_NAME,
                    logger,
                    ioCoroutineContext,
                    liUncaughtExceptionHandler,
                    mutex,
                    gson
                )
            }

            // The authentication service is injected as a Provider so that it is resolved lazily
            @Provides
            @HttpInterceptorType("AUTHENTICATED")
            fun provideAuthHttpInterceptor(
                @ModuleType("CORE_MODULE") logger: Logger,
                authenticationService: Provider<AuthenticationService>,
                @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext
            ): HttpInterceptor {
                // The interceptor only holds the Provider, so the authentication service can
                // depend on networking code that itself needs this interceptor without forming a
                // construction cycle.
                return AuthHttpInterceptor(logger, authenticationService, ioCoroutineContext)
            }

            /**
             * The client application id is the host app's package name read from the context at
             * injection time.
             */
            @Provides
            @SdkProperty("CLIENT_APPLICATION_ID")
            fun provideClientApplicationId(appContext: Context): String {
                return appContext.packageName
            }

            /**
             * The binding is unscoped, so each injection gets a new Mutex. Two consumers never
             * share this lock unless they receive the same injected instance.
             */
            @Provides
            fun provideMutex(): Mutex = Mutex()

            /**
             * Like the Mutex, the lock is unscoped, so each injection or call to reentrantLock()
             * gets a separate lock.
             */
            @Provides
            fun provideReentrantLock(): ReentrantLock = ReentrantLock()

            /**
             * The qualifier value and the constructor argument both say one permit, so changing
             * one without the other would make the qualifier describe the wrong semaphore.
             */
            @Provides
            @SemaphorePermits(1)
            fun provideSemaphore(): Semaphore = Semaphore(1)

            /**
             * Because this provider is unscoped, every request repeats the lookup, and after one
             * successful initialization later calls return from the first try block.
             */
            @Provides
            fun provideWorkManager(
                appContext: Context,
                @ModuleType("CORE_MODULE") logger: Logger,
                logcatLoggingLevel: LogcatLoggingLevel
            ): WorkManager? {
                // The variable stays null unless a getInstance call succeeds, and the failure path
                // returns whatever it holds at that point.
                var workManager: WorkManager? = null
                // Reuse the WorkManager instance if it has already been initialized
                try {
                    // WorkManager throws IllegalStateException here when it has not been
                    // initialized yet and cannot initialize on demand, which sends control to
                    // manual initialization below.
                    workManager = WorkManager.getInstance(appContext)
                    logger.debug(MODULE_NAME) { "WorkManager is already initialized" }
                    return workManager
                } catch (illegalStateException: IllegalStateException) {
                    // Do nothing
                }

                // Otherwise initialize WorkManager ourselves
                return try {
                    val configBuilder = Configuration.Builder()
                    // Only the DEBUG level maps to Log.VERBOSE, and every other LogcatLoggingLevel
                    // value maps to Log.INFO.
                    if (logcatLoggingLevel == LogcatLoggingLevel.DEBUG) {
                        // Enable the highest level of verbosity when the logging level is DEBUG
                        configBuilder.setMinimumLoggingLevel(Log.VERBOSE)
                    } else {
                        configBuilder.setMinimumLoggingLevel(Log.INFO)
                    }
                    // Initialization has to come before getInstance, otherwise the next line would
                    // throw the same IllegalStateException as the first attempt.
                    WorkManager.initialize(appContext, configBuilder.build())
                    workManager = WorkManager.getInstance(appContext)
                    logger.debug(MODULE_NAME) { "WorkManager initialized" }
                    workManager
                } catch (exception: Exception) {
                    // If initialize or getInstance threw, the result is null, so anything
                    // injecting the nullable WorkManager must handle its absence.
                    logger.error(MODULE_NAME, { "Failed to initialize WorkManager" }, exception)
                    workManager
                }
            }

            /**
             * Calendar.getInstance creates a new calendar for each injection, set to the current
             * time in the default time zone and locale.
             */
            @Provides
            fun provideCalendar(): Calendar = Calendar.getInstance()

            /**
             * The system service is looked up from the application context on every injection and
             * cast to the expected type.
             */
            @Provides
            fun provideConnectivityManager(appContext: Context): ConnectivityManager =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            @Provides
            fun providePowerManager(appContext: Context): PowerManager =
                appContext.getSystemService(Context.POWER_SERVICE) as PowerManager

            /**
             * The SDK version is a fixed string exposed under the LAN_SDK_VERSION qualifier.
             */
            @Provides
            @SdkProperty("LAN_SDK_VERSION")
            fun provideLanSdkVersion(): String = "0.0.6"
        }
    }

    /**
     * Every runtime value enters the graph through this factory. The three CoroutineContext
     * parameters differ only by qualifier, as do the String parameters, so passing them in the
     * wrong order still compiles.
     */
    @Component.Factory
    interface Factory {
        fun create(
            @BindsInstance appContext: Context,
            @BindsInstance @SdkProperty("CLIENT_VERSION") clientVersion: String,
            @BindsInstance @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
            @BindsInstance networkServiceImpl: NetworkService,
            @BindsInstance @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
            defaultCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
            mainCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("IO_COROUTINE_CONTEXT")
            ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @BindsInstance @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @BindsInstance @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String
        ): CoreComponent
    }

    /**
     * A qualifier on an accessor must match the qualifier on its binding exactly, or Dagger
     * reports a missing binding when it generates the component.
     */
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    fun ioCoroutineContext(): CoroutineContext

    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    fun mainCoroutineContext(): CoroutineContext

    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    fun defaultCoroutineContext(): CoroutineContext

    fun appContext(): Context

    fun coreService(): CoreService

    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler

    fun capabilitiesHelper(): CapabilitiesHelper

    fun networkService(): NetworkService

    @ModuleType("CORE_MODULE")
    fun keyValueStore(): KeyValueStore

    @ModuleType("CORE_MODULE")
    fun logcatLogger(): Logger

    fun authenticationService(): AuthenticationService

    @HttpInterceptorType("AUTHENTICATED")
    fun authHttpInterceptor(): HttpInterceptor

    /**
     * The lock accessors hit unscoped providers, so each call returns a fresh ReentrantLock,
     * Semaphore or Mutex rather than a shared one.
     */
    fun reentrantLock(): ReentrantLock

    @SemaphorePermits(1)
    fun semaphore(): Semaphore

    fun mutex(): Mutex

    @SdkProperty("CLIENT_APPLICATION_ID")
    fun clientApplicationId(): String

    fun connectivityManager(): ConnectivityManager

    fun trackingService(): TrackingService

    fun telemetryService(): TelemetryService

    fun logcatLoggingLevel(): LogcatLoggingLevel

    fun lanSdkDataProvider(): LanSdkDataProvider

    fun powerManager(): PowerManager

    fun gson(): Gson

    fun clock(): Clock

    @SdkProperty("LAN_SDK_VERSION")
    fun lanSdkVersion(): String

    @SdkProperty("CLIENT_VERSION")
    fun clientVersion(): String

    @SdkProperty("CLIENT_API_KEY")
    fun clientApiKey(): String

    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY")
    fun handleSdkCrashesGracefully(): Boolean

    @SdkProperty("LAN_SDK_PREFIX_TAG")
    fun prefixTag(): String

    /**
     * Each call reruns provideWorkManager and may return null when WorkManager could not be
     * initialized.
     */
    fun workManager(): WorkManager?

    fun calendar(): Calendar

    /**
     * MODULE_NAME matches the CORE_MODULE qualifier string and is passed to the logger and
     * key-value store as their module name.
     */
    companion object {
        const val MODULE_NAME = "CORE_MODULE"
    }
}
