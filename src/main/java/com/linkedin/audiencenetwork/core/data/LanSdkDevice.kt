/*
 * Serializable description of the device's operating system and model, one part of the client
 * description.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkDevice(
    val osBuildVersion: String,
    val osName: String,
    val osVersion: String,
    val modelName: String
) : DataModel
