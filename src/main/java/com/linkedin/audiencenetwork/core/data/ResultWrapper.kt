package com.linkedin.audiencenetwork.core.data

/**
 * The outcome of an SDK call.
 */
sealed class ResultWrapper<out T> {
    data object SuccessWithoutData : ResultWrapper<Nothing>()

    data class Failure(val reason: String, val additionalInfo: String? = null) : ResultWrapper<Nothing>()
}
