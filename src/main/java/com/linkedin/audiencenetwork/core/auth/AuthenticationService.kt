package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.Service

/**
 * Callers read the cached token through getAccessToken; fetchAccessToken returns the fetched token,
 * or null on failure.
 */
interface AuthenticationService : Service {

    /**
     * The current [AccessToken].
     */
    fun getAccessToken(): AccessToken?

    /**
     * The UUID of the client session.
     */
    fun getClientSessionUUID(): String

    /**
     * Revokes stored [AccessToken].
     *
     * @return whether or not access token was successfully revoked.
     */
    fun revokeAccessToken(): Boolean

    /**
     * Fetches an access token.
     */
    suspend fun fetchAccessToken(): AccessToken?
}
