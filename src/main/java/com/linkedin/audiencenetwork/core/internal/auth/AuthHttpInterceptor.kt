/*
 * Adds a bearer token from the authentication service to outgoing requests and reacts to 401
 * responses; shouldIntercept accepts every request. On the request path it reads the cached token.
 * If none is cached, it launches a background fetch on the IO context and returns a failed result
 * asking the caller to retry later, so that request fails instead of waiting for the token. On the
 * response path a 401 revokes the cached token and launches a fresh fetch. The service is obtained
 * through the Provider on each use rather than held directly.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse

import javax.inject.Provider

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [HttpInterceptor] implementation for injecting Authorization token.
 */
internal class AuthHttpInterceptor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val authenticationService: Provider<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {
    private companion object {
        const val LOG_TAG = "AuthHttpInterceptor"
    }

    override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
        return true
    }

    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        val accessToken = authenticationService.get().getAccessToken()
        logger.debug(LOG_TAG, {
            "Intercepting http request with headers: ${httpRequest.headers.keys}, cached access token available: ${accessToken != null}"
        })

        return if (accessToken != null) {
            // Writes into the request's header map in place, replacing any Authorization value
            // already there.
            httpRequest.headers["Authorization"] = "Bearer ${accessToken.token}"
            logger.debug(LOG_TAG, {
                "Attached 'Authorization' header to the http request, headers: ${httpRequest.headers.keys}"
            })
            HttpInterceptResult(true, null)
        } else {
            // If we failed to find token from cache, then try to fetch it from server.
            CoroutineScope(ioCoroutineContext).launch {
                // The scope created for this launch is not kept, so this interceptor neither
                // awaits nor cancels the fetch. Each token-less request launches its own fetch.
                authenticationService.get().fetchAccessToken()
            }
            HttpInterceptResult(
                false,
                "Failed to fetch 'AccessToken' from cache. " +
                        "Triggered the request to fetch 'AccessToken' from server, " +
                        "so retry this network request again after some time."
            )
        }
    }

    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        // If we get unauthorized error, then clear the cached token and try to fetch it from server.
        val statusCode401: Int = 401
        if (httpResponse.statusCode == statusCode401) {
            logger.debug(LOG_TAG, {
                "Received unauthorized response with status code ${httpResponse.statusCode}, revoking the cached access token"
            })
            // Revocation runs synchronously on the calling thread, while the replacement fetch
            // runs in the background, so the cached token is always revoked before the new fetch
            // starts.
            authenticationService.get().revokeAccessToken()
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }
}
