package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.Service

/**
 * Callers read the token through accessToken; fetchAccessToken reports only success or failure and
 * returns no token.
 */
interface AuthenticationService : Service {

    /**
     * The current [AccessToken].
     */
    val accessToken: AccessToken

    /**
     * The UUID of the client session.
     */
    val clientSessionUUID: String

    /**
     * Revokes stored [AccessToken].
     *
     * @return whether or not access token was successfully revoked.
     */
    fun revokeAccessToken(): Boolean

    /**
     * Fetches an access token.
     */
    suspend fun fetchAccessToken(): Result<Unit>
}
