package com.linkedin.audiencenetwork.core.networking

import com.linkedin.audiencenetwork.core.Service

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Network Service to handle HTTP calls.
 */
interface NetworkService : Service {
  /**
   * Perform an asynchronous network call.
   *
   * @param request a packet of information to provide to the backend to perform the call.
   * @param listener A listener to respond to the result of the http call (success or fail).
   * @param responseClass json model class to parse response into.
   * @param httpInterceptor http interceptor to apply to the network request.
   */
  fun <T> execute(
    request: HttpRequest,
    listener: HttpResponseListener<T>,
    responseClass: Class<T>,
    httpInterceptor: HttpInterceptor? = null
  )

  /**
   * The serializer is typed with a star projection, so the compiler does not check it against T.
   * The caller must pass a serializer matching value.
   */
  fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<*>, value: T, ttl: Long? = null)

  /**
   * The deserializer is also untyped, so nothing ties its output to T at compile time. The result
   * is nullable and must be null-checked.
   */
  fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<*>): T?

  /**
   * Remove the data in the cache stored by the [key].
   *
   * @return true if the corresponding cache was successfully removed, false otherwise.
   */
  fun removeDataFromCache(key: String): Boolean

  /**
   * Perform an asynchronous network call.
   *
   * @param request a packet of information to provide to the backend to perform the call.
   * @param listener A listener to respond to the result of the http call (success or fail).
   * @param responseClass json model class to parse response into.
   * @param httpInterceptors a list of http interceptors to be applied in sequence.
   */
  fun <T> execute(
    request: HttpRequest,
    listener: HttpResponseListener<T>,
    responseClass: Class<T>,
    httpInterceptors: List<HttpInterceptor>
  )
}
