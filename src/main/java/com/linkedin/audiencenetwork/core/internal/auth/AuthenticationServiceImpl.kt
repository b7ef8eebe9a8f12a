/*
 * Manages an SDK access token and a client session UUID. Initialization restores the UUID from the
 * key-value store or creates a new one, then posts a token request. A returned token is kept in
 * memory and in the network cache under the "x-li-access-token" key. Reads try memory first and
 * then that cache, and revocation replaces the UUID and clears both copies. Initialization runs on
 * the IO context under a shared mutex and reports its outcome on the main context; shutdown clears
 * the initialized flag and revokes, and the token fetch turns the callback-based network service
 * into a suspend call.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.content.Context

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import java.util.UUID

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

@OptIn(ExperimentalCoroutinesApi::class)
@Singleton
class AuthenticationServiceImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") internal val logger: Logger,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    @ModuleType("CORE_MODULE") private val keyValueStore: KeyValueStore,
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    internal val networkService: NetworkService,
    internal val accessTokenBuilder: AccessTokenBuilder,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
    internal val telemetryService: TelemetryService,
    internal val clock: Clock
) : AuthenticationService {
    /**
     * Stays empty until initialize or refreshClientSessionUUID sets it, so getClientSessionUUID
     * returns an empty string before either has run.
     */
    private var clientSessionUUID: String = ""
    /**
     * Set only by a successful fetch and cleared only by revokeAccessToken; a token read from the
     * cache is never stored here.
     */
    internal var accessTokenInMemory: AccessToken? = null
    /**
     * Written from coroutines on the IO context and read by other threads, so it is volatile. It
     * becomes true after a successful fetch or in the shutdown scenario, and false again after
     * shutdown.
     */
    @Volatile internal var isAuthenticationServiceInitialized: Boolean = false

    /**
     * Returns at once; the work runs on the IO context. The mutex makes overlapping calls wait, so
     * a call made after success skips the fetch and still reports true. A call made after a failed
     * fetch tries again, because the flag stayed false.
     */
    override fun initialize(complete: (initializationSuccess: Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(LOG_TAG, { "initialize() called" })
            mutex.withLock {
                if (isAuthenticationServiceInitialized) {
                    logger.debug(LOG_TAG, { "AuthenticationService is already initialized" })
                } else {
                    var initializeScenario = ""
                    // In this branch the service is marked initialized without loading a session
                    // UUID or fetching a token.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        isAuthenticationServiceInitialized = true
                        initializeScenario = "for_shutdown"
                    } else {
                        val clientSessionUUID = keyValueStore.getString("CLIENT_SESSION_UUID")
                        if (clientSessionUUID.isNullOrEmpty()) {
                            refreshClientSessionUUID()
                        } else {
                            this@AuthenticationServiceImpl.clientSessionUUID = clientSessionUUID
                        }
                        // Success depends only on whether the fetch returns a token. The fetch
                        // suspends while holding the mutex, so other initialize calls wait for the
                        // network result.
                        isAuthenticationServiceInitialized = (fetchAccessToken() != null)
                    }
                    logger.debug(LOG_TAG, { "initialize($initializeScenario) success? $isAuthenticationServiceInitialized" })
                }

                // Runs while the lock is still held, so the next initialize cannot start until
                // complete has returned on the main context.
                withContext(mainCoroutineContext) {
                    complete(isAuthenticationServiceInitialized)
                }
            }
        }
    }

    /**
     * The field is updated synchronously, so getClientSessionUUID sees the new value at once. The
     * store write is launched without being awaited and may finish after the caller returns.
     */
    private fun refreshClientSessionUUID() {
        clientSessionUUID = UUID.randomUUID().toString()
        CoroutineScope(ioCoroutineContext).launch {
            keyValueStore.put("CLIENT_SESSION_UUID", clientSessionUUID)
        }
    }

    override fun isInitialized(): Boolean {
        // Separate from the initialized flag. A missing token gives false, and a token gives true
        // only when hasExpired returns false for the current clock time in milliseconds.
        return getAccessToken()?.hasExpired(clock.getCurrentTimestamp().getTimestampInMillis())?.not() ?: false
    }

    override fun getClientSessionUUID(): String {
        return clientSessionUUID
    }

    override fun getAccessToken(): AccessToken? {
        // first, check the accessToken in memory
        var token = accessTokenInMemory

        // then, check the accessToken in the cache
        if (token == null) {
            // A hit here is not copied into memory, so while memory is empty each call reads the
            // cache again.
            token = networkService.getCachedDataModel(
                "x-li-access-token",
                AccessToken.serializer()
            )
        }

        // Both lookups missed. A warning is reported on every such call, including calls made
        // before the first fetch.
        if (token == null) {
            telemetryService.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
                    TelemetryEventSeverity.WARNING,
                    clock.getCurrentTimestamp().getTimestampInMillis(),
                    "Couldn't read 'AccessToken' from network cache"
                )
            )
        }

        return token
    }

    /**
     * The return value reflects only the cache removal; the UUID refresh and the memory clear
     * happen either way.
     */
    override fun revokeAccessToken(): Boolean {
        // 1. reset client session UUID
        refreshClientSessionUUID()

        // 2.remove accessToken from memory
        accessTokenInMemory = null

        // 3. remove accessToken from cache
        return networkService.removeDataFromCache("x-li-access-token")
    }

    /**
     * Always performed on the IO context. Returns null on a failed request or a body without a
     * token, and the failure is reported to telemetry.
     */
    override suspend fun fetchAccessToken(): AccessToken? = withContext(ioCoroutineContext) {
        // Requests a new access token through the Rest.li "create" action
        val requestBody = mapOf(
            "lanSdkClient" to lanSdkDataProvider.get().getLanSdkClientInJSONFormat(),
            "clientSecret" to clientApiKey
        )
        // The body carries the client JSON and the API key, and the "action" header and the create
        // query parameter select the Rest.li action endpoint.
        val request = HttpRequestGenerator
            .generate(
                method = HttpRequest.Method.POST,
                urlPath = "/lanSdkAccessTokens",
                contentType = "text/plain",
                acceptType = "application/json",
                headers = mapOf("X-RestLi-Method" to "action"),
                queryParams = mapOf("action" to "create"),
                requestBodyMap = requestBody,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler,
                includeAccessToken = true
            )
        // Suspends until one listener method resumes it. Each isActive check skips the resume if
        // the coroutine was already cancelled, and the second resume argument passes no
        // cancellation handler.
        return@withContext suspendCancellableCoroutine { continuation ->
            this@AuthenticationServiceImpl.networkService.execute(
                request,
                object : HttpResponseListener<JSONObject> {
                    override fun onSuccess(httpResponse: HttpResponse<JSONObject>) {
                        logger.debug(LOG_TAG, { "fetchAccessToken() onSuccess" })
                        // The token is built from the "value" object of the response body. A body
                        // without it, or without the token's fields, fails the fetch like a null one.
                        val accessToken = httpResponse.body?.optJSONObject("value")
                            ?.let { accessTokenBuilder.build(it) } as? AccessToken
                        if (accessToken == null) {
                            telemetryService.reportEvent(
                                TelemetryEvent(
                                    TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                    TelemetryEventSeverity.CRITICAL,
                                    clock.getCurrentTimestamp().getTimestampInMillis(),
                                    "Failed to fetch 'AccessToken' from server; reason: Response body is null or holds no token"
                                )
                            )
                            if (continuation.isActive) {
                                continuation.resume(null, null)
                            }
                        } else {
                            // The token is kept in memory before it is cached, so getAccessToken
                            // returns it without a cache read. The cache call receives the token's
                            // expirationTimeInMillis as its fourth argument.
                            accessTokenInMemory = accessToken

                            this@AuthenticationServiceImpl.networkService.putDataModelInCache(
                                "x-li-access-token",
                                AccessToken.serializer(),
                                accessToken,
                                accessToken.expirationTimeInMillis()
                            )
                            if (continuation.isActive) {
                                continuation.resume(accessToken, null)
                            }
                        }
                    }

                    // Network failures are not retried here. The reason and status code go into a
                    // critical telemetry event, and the caller gets null.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        telemetryService.reportEvent(
                            TelemetryEvent(
                                TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                TelemetryEventSeverity.CRITICAL,
                                clock.getCurrentTimestamp().getTimestampInMillis(),
                                "Failed to fetch 'AccessToken' from server; reason: $reason, httpStatusCode: $httpStatusCode"
                            )
                        )
                        if (continuation.isActive) {
                            continuation.resume(null, null)
                        }
                    }
                },
                JSONObject::class.java
            )
        }
    }

    /**
     * Runs asynchronously and does not take the mutex that initialize uses. The flag is cleared
     * before revocation, so a later initialize performs the full setup again.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.info(LOG_TAG, { "shutdown() called" })
            isAuthenticationServiceInitialized = false
            revokeAccessToken()
        }
    }

    private companion object {
        const val LOG_TAG = "AuthenticationServiceImpl"
    }
}
