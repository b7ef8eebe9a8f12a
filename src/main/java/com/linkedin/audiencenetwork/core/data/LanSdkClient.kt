/*
 * Serializable model pairing a client session UUID with device and publisher data.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkClient(
    val clientSessionUUID: String,
    val device: LanSdkDevice,
    val publisher: LanSdkPublisher
) : DataModel {
    /**
     * Key strings that match the property names, plus one key naming the whole client object.
     */
    companion object {
        const val CLIENT_SESSION_UUID_KEY = "clientSessionUUID"
        const val DEVICE_KEY = "device"
        const val LAN_SDK_CLIENT_KEY = "lanSdkClient"
        const val PUBLISHER_KEY = "publisher"
    }
}
