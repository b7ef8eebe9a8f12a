/*
 * Removes one key from the shared-preferences or file store chosen by storage, returning that
 * store's remove result.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

internal class RemoveKeyFromStorage(
    private val storage: DataStorageType,
    private val store: KeyValueStoreImpl,
    private val key: String,
) {
    suspend fun invoke(): Boolean = when (storage) {
        DataStorageType.SHARED_PREFERENCES -> store.sharedPreferencesStorage.remove(key)
        DataStorageType.FILE -> store.fileStorage.remove(key)
    }
}
