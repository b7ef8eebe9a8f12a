/*
 * Stores one boolean flag in private SharedPreferences. initializeForShutdown writes it and
 * isInitializedForShutdown reads it. The flag reads as false until it is first written.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.content.SharedPreferences

/**
 * Utility class to store sdk initialization state for shutdown.
 */
object ServiceUtils {

    fun isInitializedForShutdown(appContext: Context): Boolean {
        return getStorageStateSharedPreferences(appContext).getBoolean(STORAGE_STATE_KEY, false)
    }

    fun initializeForShutdown(appContext: Context, skipServiceCreation: Boolean) {
        // Writes only when the stored value differs, so repeated calls with the same flag skip the
        // edit; apply() saves asynchronously.
        if (isInitializedForShutdown(appContext) != skipServiceCreation) {
            getStorageStateSharedPreferences(appContext).edit().putBoolean(STORAGE_STATE_KEY, skipServiceCreation).apply()
        }
    }

    private fun getStorageStateSharedPreferences(appContext: Context): SharedPreferences {
        return appContext.getSharedPreferences(INIT_FOR_SHUTDOWN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
    }

    private const val INIT_FOR_SHUTDOWN_SHARED_PREFERENCES = "init_for_shutdown_shared_preferences"
    private const val STORAGE_STATE_KEY = "initialization_for_shutdown"
}
