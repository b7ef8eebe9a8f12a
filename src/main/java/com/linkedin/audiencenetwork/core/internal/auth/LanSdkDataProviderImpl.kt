/*
 * Builds the description the SDK gives of its client: a session UUID from the authentication
 * service, device details read from android.os.Build, and publisher details from injected SDK
 * properties. getLanSdkClient combines the device and publisher getters.
 * getLanSdkClientInJSONFormat serializes that result with the default Json instance from
 * kotlinx.serialization. Every call rebuilds the objects from scratch, and nothing is cached.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build

import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher

import javax.inject.Inject
import kotlinx.serialization.json.Json

class LanSdkDataProviderImpl @Inject constructor(
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService
) : LanSdkDataProvider {
    override fun getLanSdkClient(): LanSdkClient {
        val clientSessionUUID = authenticationService.getClientSessionUUID()
        val lanSdkDevice: LanSdkDevice = getLanSdkDevice()
        val lanSdkPublisher: LanSdkPublisher = getLanSdkPublisher()

        return LanSdkClient(
            clientSessionUUID,
            lanSdkDevice,
            lanSdkPublisher
        )
    }

    override fun getLanSdkClientInJSONFormat(): String {
        val lanSdkClient: LanSdkClient = getLanSdkClient()
        return Json.encodeToString(LanSdkClient.serializer(), lanSdkClient)
    }

    override fun getLanSdkDevice(): LanSdkDevice {
        val unknown: String = "unknown"
        val osBuildVersion: String = Build.VERSION.SDK_INT.toString()
        val osName: String = "ANDROID"
        // This is a fixed label, while the numeric API level goes into osBuildVersion.
        val osVersion: String = "Android OS"

        val modelNameUnknown: String = "UNKNOWN"
        val modelName: String
        // If either the model or the brand equals "UNKNOWN" exactly (case-sensitive), the result
        // is "unknown". Otherwise the brand, with its first character title-cased, is put in front
        // unless the model already starts with the brand, ignoring case. For example, brand "acme"
        // with model "X1" gives "Acme X1", while brand "acme" with model "ACME-X1" stays
        // "ACME-X1".
        if (Build.MODEL == modelNameUnknown) {
            modelName = unknown
        } else {
            if (Build.BRAND == modelNameUnknown) {
                modelName = unknown
            } else {
                val brand: String = Build.BRAND
                modelName = if (Build.MODEL.startsWith(brand, ignoreCase = true)) {
                    Build.MODEL
                } else {
                    brand.replaceFirstChar { it.titlecase() } + " " + Build.MODEL
                }
            }
        }
        return LanSdkDevice(
            osBuildVersion,
            osName,
            osVersion,
            modelName
        )
    }

    override fun getLanSdkPublisher(): LanSdkPublisher {
        val mobilePublisher: MobilePublisher = getMobilePublisher()
        return LanSdkPublisher(
            mobilePublisher
        )
    }

    override fun getMobilePublisher(): MobilePublisher {
        val appBundleID: String = clientAppId
        val appVersion: String = clientVersion
        // Keeps only the text before the first hyphen, so "1.2.0-beta" becomes "1.2.0". A version
        // without a hyphen passes through unchanged.
        val lanSDKVersion: String = lanSdkVersion.split("-")[0]
        return MobilePublisher(
            appVersion,
            lanSDKVersion,
            appBundleID
        )
    }
}
