package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * Enum class to enumerate the ways in which data can be stored on a device.
 */
enum class DataStorageType {
    /** Data is stored using [android.content.SharedPreferences] */
    SHARED_PREFERENCES,

    /** Data is stored in a file on the device */
    FILE,
}
