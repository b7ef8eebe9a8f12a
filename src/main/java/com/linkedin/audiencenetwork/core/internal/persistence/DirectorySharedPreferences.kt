package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences

import com.linkedin.audiencenetwork.core.CoroutineContextType

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.withContext

/**
 * Maintains an internal directory of files used for data persistence by keeping track of what
 * kind of storage is used.
 */
internal class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
) {

    /**
     * Entries added to this object are storage type names, which are Strings.
     */
    private var sharedPreferences = appContext.getSharedPreferences(
        "linkedinAudienceNetworkDirectorySharedPreferences",
        Context.MODE_PRIVATE,
    )

    /**
     * Gets the [SharedPreferences] backing the directory.
     */
    suspend fun getDirectorySharedPreferences(): SharedPreferences {
        return withContext(ioCoroutineContext) { sharedPreferences }
    }

    /**
     * Remembers the [DataStorageType] for a particular key.
     */
    suspend fun storeInDirectory(key: String, store: DataStorageType): Boolean {
        return withContext(ioCoroutineContext) {
            // commit() writes to disk synchronously and returns whether the write succeeded, which
            // is why it runs on the IO context.
            sharedPreferences.edit().putString(key, store.toString()).commit()
        }
    }

    /**
     * Gets the [DataStorageType] for a particular key.
     */
    suspend fun getFromDirectory(key: String): DataStorageType? {
        return withContext(ioCoroutineContext) {
            containsInDirectory(key).let { exists ->
                if (exists) {
                    // Values are written with toString(), which for this enum is the constant
                    // name, so enumValueOf reads them back. A stored string that matches no
                    // constant makes enumValueOf throw IllegalArgumentException.
                    sharedPreferences.getString(key, null)?.let { enumValueOf<DataStorageType>(it) }
                } else {
                    null
                }
            }
        }
    }

    /**
     * Remove [DataStorageType] from directory for a particular key.
     */
    suspend fun removeFromDirectory(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // Removing a key that is absent still commits, so the result only reports whether the
            // write succeeded.
            sharedPreferences.edit().remove(key).commit()
        }
    }

    /**
     * Checks if the directory has an entry for a particular [key].
     */
    suspend fun containsInDirectory(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.contains(key)
        }
    }
}
