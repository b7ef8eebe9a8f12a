package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.Serializable

/**
 * What is sent beside a tracking event's body.
 */
@Serializable
data class EventInfo(
    val eventName: String,
    val header: RequestHeader = RequestHeader()
)
