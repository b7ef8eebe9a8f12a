package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.SerializationStrategy

/**
 * Wraps a [TrackingEvent] together with its [EventInfo] and the serializer
 * for the concrete event body type.
 */
data class TrackingEventWrapper<Event : TrackingEvent>(
    val eventBody: Event,
    val eventInfo: EventInfo,
    val eventBodySerializer: SerializationStrategy<Event>
)
