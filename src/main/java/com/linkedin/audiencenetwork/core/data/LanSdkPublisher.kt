/*
 * Serializable wrapper that places the mobile publisher inside the client description.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkPublisher(
    val mobilePublisher: MobilePublisher
) : DataModel
