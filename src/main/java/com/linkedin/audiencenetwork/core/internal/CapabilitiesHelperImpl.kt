package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import javax.inject.Inject

class CapabilitiesHelperImpl @Inject constructor(
    private val appContext: Context,
    private val exceptionHandler: LiUncaughtExceptionHandler
) : CapabilitiesHelper {
    /**
     * Returns false for an empty string or one without "permission". Returns null when the
     * permission does not exist on this OS version, meaning unknown rather than denied.
     */
    override fun isPermissionGranted(permission: String): Boolean? = when {
        permission.isEmpty() || !permission.contains("permission") -> false
        /**
         * NEARBY_DEVICES permissions need API level 31. Below that, we fall back to
         * "ACCESS_FINE_LOCATION". NEARBY_DEVICES is a permission group, which the self-permission
         * check always denies, so its BLUETOOTH_SCAN permission is checked in its place.
         */
        permission.isNearbyDevicesPermission() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The SDK level is already checked here, so isGrantedSpecial takes its granted
                // check rather than its reporting branch.
                isGrantedSpecial(Manifest.permission.BLUETOOTH_SCAN, Build.VERSION_CODES.S)
            } else {
                isGrantedRegular(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        permission.isAccessBackgroundLocationPermission() || permission.isActivityRecognitionPermission() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isGrantedSpecial(permission, Build.VERSION_CODES.Q)
            } else {
                // Below API 29 these permissions do not exist, so no grant state can be given.
                null
            }
        }
        else -> isGrantedRegular(permission)
    }

    private fun isGrantedRegular(permission: String): Boolean {
        return appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Both callers check the SDK level first, so the reporting branch is reached only by a caller
     * that skips that check.
     */
    private fun isGrantedSpecial(permission: String, minSdkIntForPermission: Int): Boolean? {
        return if (Build.VERSION.SDK_INT >= minSdkIntForPermission) {
            appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else {
            exceptionHandler.reportNonFatalAndThrowInDebug(
                TAG,
                { "Permission $permission requires minimum sdk version $minSdkIntForPermission" }
            )
            // Permission is not supported by current os version.
            null
        }
    }

    /**
     * Checks if the given permission is ACCESS_BACKGROUND_LOCATION.
     */
    private fun String.isAccessBackgroundLocationPermission(): Boolean {
        return this == Manifest.permission.ACCESS_BACKGROUND_LOCATION
    }

    /**
     * Checks if the given permission is ACTIVITY_RECOGNITION.
     */
    private fun String.isActivityRecognitionPermission(): Boolean {
        return this == Manifest.permission.ACTIVITY_RECOGNITION
    }

    /**
     * Checks if the given permission is NEARBY_DEVICES.
     */
    private fun String.isNearbyDevicesPermission(): Boolean {
        return this == Manifest.permission_group.NEARBY_DEVICES
    }

    companion object {
        internal const val TAG = "CapabilitiesHelperImpl"
    }
}
