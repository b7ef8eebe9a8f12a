package com.linkedin.audiencenetwork.core.tracking

/**
 * The type parameter ties each event body to the serializer carried in its wrapper.
 */
interface TrackingService {

    /**
     * Sends the wrapped tracking event.
     */
    suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>)
}
