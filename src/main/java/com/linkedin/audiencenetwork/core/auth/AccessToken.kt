/*
 * Serializable access token storing its generation time and lifetime, from which its expiry is
 * derived and checked against a given time.
 */
package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(
    val token: String,
    private val expiresInSeconds: Long,
    private val generatedTimeInMillis: Long
) : DataModel {

    /**
     * A time equal to the expiry instant still counts as unexpired.
     */
    fun hasExpired(currentTimeInMillis: Long): Boolean = expirationTimeInMillis() < currentTimeInMillis

    /**
     * Example: generated at 5,000 ms with a 60 s lifetime expires at 65,000 ms.
     */
    fun expirationTimeInMillis(): Long = generatedTimeInMillis + (expiresInSeconds * 1000)

    companion object {
        const val ACCESS_TOKEN_KEY = "token"
        const val ACCESS_TOKEN_EXPIRES_IN_KEY = "expiresInSeconds"
        const val ACCESS_TOKEN_CACHE_KEY = "x-li-access-token"
    }
}
