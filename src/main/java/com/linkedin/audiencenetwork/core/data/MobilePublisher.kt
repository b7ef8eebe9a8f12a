/*
 * Serializable data model that holds the app version, SDK version and bundle id, with companion
 * key constants matching each property name.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class MobilePublisher(
    val appVersion: String,
    val sdkVersion: String,
    val bundleId: String
) : DataModel {
    companion object {
        const val APP_VERSION_KEY = "appVersion"
        const val SDK_VERSION_KEY = "sdkVersion"
        const val BUNDLE_ID_KEY = "bundleId"
    }
}
