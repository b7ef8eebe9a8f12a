/*
 * Turns a JSON object response into an AccessToken by reading the token string and its lifetime in
 * seconds, and passes along the current clock time in milliseconds. A missing or unconvertible key
 * yields null after a warning. The array and no-argument build variants always return null, so
 * only the JSONObject path produces a model.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * [DataModelBuilder] implementation for building [AccessToken] model.
 */
open class AccessTokenBuilder @Inject constructor(@ModuleType("CORE_MODULE") private val logger: Logger, private val clock: Clock) :
    DataModelBuilder {
    private companion object {
        const val LOG_TAG = "AccessTokenBuilder"
    }

    override fun build(response: JSONObject): DataModel? {
        return try {
            val token = response.getString("token")
            // getString and getLong throw JSONException when the key is absent or its value can't
            // be converted, and that exception lands in the catch below.
            val expiresInSeconds = response.getLong("expiresInSeconds")
            val currentTimestampInMillis = clock.getCurrentTimestamp().getTimestampInMillis()
            AccessToken(token, expiresInSeconds, currentTimestampInMillis)
        } catch (e: JSONException) {
            // Only the keys are logged so that the token value never ends up in the logs.
            logger.warn(LOG_TAG, {
                "Failed to build AccessToken from the response with keys: ${response.keys().asSequence().toList()}"
            }, e)
            return null
        }
    }

    override fun build(response: JSONArray): DataModel? {
        return null
    }

    override suspend fun build(): DataModel? {
        return null
    }

    override suspend fun buildWithRestLiEncoding(): DataModel? {
        return null
    }
}
