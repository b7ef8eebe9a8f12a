package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.Serializable

/**
 * Header for a Tracking Event Request.
 */
@Serializable
data class RequestHeader(val pageKey: String = "UNKNOWN")
