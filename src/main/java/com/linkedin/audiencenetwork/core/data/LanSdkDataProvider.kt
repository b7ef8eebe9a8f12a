package com.linkedin.audiencenetwork.core.data

/**
 * Describes this client (session, device and publisher) to the backend.
 */
interface LanSdkDataProvider {
    fun getLanSdkClient(): LanSdkClient

    fun getLanSdkClientInJSONFormat(): String

    fun getLanSdkDevice(): LanSdkDevice

    fun getLanSdkPublisher(): LanSdkPublisher

    fun getMobilePublisher(): MobilePublisher
}
