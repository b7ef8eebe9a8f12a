package com.linkedin.audiencenetwork.core

/**
 * Tells what the app hosting the SDK is allowed to do.
 */
interface CapabilitiesHelper {
    /**
     * Whether permission is granted, or null when this OS version does not know it.
     */
    fun isPermissionGranted(permission: String): Boolean?
}
