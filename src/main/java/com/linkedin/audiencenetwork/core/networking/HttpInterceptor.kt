package com.linkedin.audiencenetwork.core.networking

/**
 * Sees a request before it is sent, and its response when it comes back.
 */
interface HttpInterceptor {
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    /**
     * May change the request; its result tells whether the request goes out.
     */
    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    fun <T> intercept(httpResponse: HttpResponse<T>)
}

/**
 * Whether an intercepted request may proceed, and why not.
 */
data class HttpInterceptResult(val proceed: Boolean, val message: String?)
