package com.linkedin.audiencenetwork.core.networking

/**
 * A response's status code and its body parsed into the requested type.
 */
data class HttpResponse<T>(val statusCode: Int, val body: T?)

/**
 * Receives the outcome of a request.
 */
interface HttpResponseListener<T> {
    fun onSuccess(httpResponse: HttpResponse<T>)

    /**
     * httpStatusCode is [NO_STATUS_CODE] when no response came back.
     */
    fun onFailure(reason: String, httpStatusCode: Int = NO_STATUS_CODE)

    companion object {
        const val NO_STATUS_CODE = -1
    }
}
