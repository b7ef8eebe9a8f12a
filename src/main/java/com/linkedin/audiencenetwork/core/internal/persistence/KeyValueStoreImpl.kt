package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore

import java.io.ByteArrayInputStream
import java.io.InputStream

import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Implementation for class that help store, get, and remove key-value pairs
 *
 *  [KeyValueStoreImpl] stores primitives, Sets, JSONObjects, ByteArrays, InputStream, and
 *   Strings using Shared Preferences storage. If a JSONObject, ByteArray or InputStream being
 *   stored is 2 MB or larger, it uses File storage instead. Data models are also stored in
 *   Shared Preferences storage.
 *
 * @param appContext [Context]].
 * @param moduleName The module name or key to use. Data values are stored per module (that will
 * create a [KeyValueStore] instance) + key.
 * @param logger [Logger] for logging errors.
 * @param ioCoroutineContext [CoroutineContext] for performing I/O operations, for example, reading
 * and writing operations.
 * @param liUncaughtExceptionHandler [LiUncaughtExceptionHandler] for handling any exception that
 * might happen in the storages.
 * @param mutex [Mutex] for preventing race conditions while initializing the stores.
 * @param gson [Gson] for serializing and deserializing objects.
 */
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson,
) : KeyValueStore {

    /**
     * Companion object for [KeyValueStoreImpl]
     */
    companion object {
        /**
         * 1024 * 1024 bytes. dataIsLarge divides by this, so the large threshold is two of these.
         */
        private const val BytesInMb = 1048576 // bytes in 1MB
    }

    /**
     * Stores data in File storage
     *
     */
    internal val fileStorage = FileStorage(
        appContext = appContext,
        moduleName = moduleName,
        logger = logger,
        ioCoroutineContext = ioCoroutineContext,
        liUncaughtExceptionHandler = liUncaughtExceptionHandler,
    )

    /**
     * Stores data in Shared Preferences storage
     *
     */
    internal val sharedPreferencesStorage = SharedPreferencesStorage(
        appContext = appContext,
        moduleName = moduleName,
        logger = logger,
        ioCoroutineContext = ioCoroutineContext,
        gson = gson,
        liUncaughtExceptionHandler = liUncaughtExceptionHandler,
    )

    /**
     * Creates and stores a directory that contains keys and the data type and storage association
     */
    private val directorySharedPreferences = DirectorySharedPreferences(
        appContext = appContext,
        ioCoroutineContext = ioCoroutineContext,
    )

    init {
        // Initialization is launched in the background, so the constructor returns before file
        // storage is initialized. Only this block takes the mutex here.
        CoroutineScope(context = ioCoroutineContext).launch {
            mutex.withLock {
                initializeStores()
            }
        }
    }

    /**
     * Stores a string value with the specified key.
     *
     * @param key The key to associate the value with.
     * @param value The string value to store.
     * @return True if the value was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        value: String,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key = key, value = value)
    }

    /**
     * Stores a boolean value with the specified key.
     *
     * @param key The key to associate the value with.
     * @param value The boolean value to store.
     * @return True if the value was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        value: Boolean,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key = key, value = value)
    }

    /**
     * Stores an integer value with the specified key.
     *
     * @param key The key to associate the value with.
     * @param value The integer value to store.
     * @return True if the value was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        value: Int,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key = key, value = value)
    }

    /**
     * Stores a long value with the specified key.
     *
     * @param key The key to associate the value with.
     * @param value The long value to store.
     * @return True if the value was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        value: Long,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key = key, value = value)
    }

    /**
     * Stores a float value with the specified key.
     *
     * @param key The key to associate the value with.
     * @param value The float value to store.
     * @return True if the value was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        value: Float,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key = key, value = value)
    }

    /**
     * Stores a set of values with the specified key.
     *
     * @param key The key to associate the value set with.
     * @param value The set of values to store.
     * @param elementClass The element class
     * @return True if the values were successfully stored, false otherwise.
     */
    override suspend fun <T : Any> put(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext putSetInSharedPreferencesStorage(
            key = key,
            value = value,
            elementClass = elementClass,
        )
    }

    /**
     * Stores a [JSONObject] with the specified key, either in SharedPreferences file or a file
     *
     * @param key The key under which the object should be stored.
     * @param data The data to be stored.
     * @return [Boolean] True if the object was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        data: JSONObject,
    ): Boolean = withContext(context = ioCoroutineContext) {
        // The serialized size picks the storage: two megabytes or more goes to a file, anything
        // smaller to SharedPreferences.
        if (!dataIsLarge(data = data)) {
            return@withContext putInSharedPreferencesStorage(key = key, value = data)
        } else {
            return@withContext putInFile(key = key, data = data)
        }
    }

    /**
     * Stores a [ByteArray] with the specified key, either in SharedPreferences file or a file
     *
     * @param key The key under which the object should be stored.
     * @param data The data to be stored.
     * @return [Boolean] True if the object was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        data: ByteArray,
    ): Boolean = withContext(context = ioCoroutineContext) {
        // The array length alone picks the storage, so 2,097,152 bytes or more goes to a file.
        if (!dataIsLarge(data = data)) {
            return@withContext putInSharedPreferencesStorage(
                key = key,
                value = data,
            )
        } else {
            return@withContext putInFile(key = key, data = data)
        }
    }

    /**
     * Stores an [InputStream] with the specified key, either in SharedPreferences file or a file
     *
     * @param key The key under which the object should be stored.
     * @param stream The data to be stored.
     * @return [Boolean] True if the object was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        stream: InputStream,
    ): Boolean = withContext(context = ioCoroutineContext) {
        // Measuring the size consumes the stream, so its bytes are buffered and handed on in a new stream
        val bytes = stream.use { it.readBytes() }
        // The whole stream is held in memory before the size check, even when it ends up in a
        // file.
        if (!dataIsLarge(data = bytes)) {
            return@withContext putInSharedPreferencesStorage(
                key = key,
                value = ByteArrayInputStream(bytes),
            )
        } else {
            return@withContext putInFile(key = key, data = ByteArrayInputStream(bytes))
        }
    }

    /**
     * Stores a [DataModel] with the specified key
     *
     * @param key The key under which the object should be stored.
     * @param model The data to be stored.
     * @return [Boolean] True if the object was successfully stored, false otherwise.
     */
    override suspend fun put(
        key: String,
        model: DataModel,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key = key, value = model)
    }

    /**
     * Retrieves the [String] associated with the key.
     *
     * @param key The key for the value.
     * @return The [String] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getString(key: String): String? = withContext(
        context = ioCoroutineContext,
    ) {
        // Strings live only in SharedPreferences. A key recorded under file storage yields null
        // rather than being read from a file.
        when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> {
                return@withContext getFromSharedPreferencesStorage(
                    key = key,
                    valueType = String::class,
                )
            }
            else -> {
                return@withContext null
            }
        }
    }

    /**
     * Retrieves the [Boolean] associated with the key.
     *
     * @param key The key for the value.
     * @return The [Boolean] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getBoolean(key: String): Boolean? = withContext(
        context = ioCoroutineContext,
    ) {
        when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> {
                return@withContext getFromSharedPreferencesStorage(
                    key = key,
                    valueType = Boolean::class,
                )
            }
            else -> {
                return@withContext null
            }
        }
    }

    /**
     * Retrieves the [Int] associated with the key.
     *
     * @param key The key for the value.
     * @return The [Int] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getInt(key: String): Int? = withContext(context = ioCoroutineContext) {
        when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> {
                return@withContext getFromSharedPreferencesStorage(
                    key = key,
                    valueType = Int::class,
                )
            }
            else -> {
                return@withContext null
            }
        }
    }

    /**
     * Retrieves the [Long] associated with the key.
     *
     * @param key The key for the value.
     * @return The [Long] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getLong(key: String): Long? = withContext(
        context = ioCoroutineContext,
    ) {
        when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> {
                return@withContext getFromSharedPreferencesStorage(
                    key = key,
                    valueType = Long::class,
                )
            }
            else -> {
                return@withContext null
            }
        }
    }

    /**
     * Retrieves the [Float] associated with the key.
     *
     * @param key The key for the value.
     * @return The [Float] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getFloat(key: String): Float? = withContext(
        context = ioCoroutineContext,
    ) {
        when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> {
                return@withContext getFromSharedPreferencesStorage(
                    key = key,
                    valueType = Float::class,
                )
            }
            else -> {
                return@withContext null
            }
        }
    }

    /**
     * Retrieves the [Set] associated with the key.
     *
     * @param key The key for the value.
     * @return The [Set] value if the key exists. Otherwise, `null`.
     */
    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? =
        withContext(
            context = ioCoroutineContext,
        ) {
            // Sets are only ever written to SharedPreferences, so any other recorded storage
            // yields null.
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> {
                    return@withContext getSetFromSharedPreferencesStorage(
                        key = key,
                        elementClass = elementClass,
                    )
                }
                else -> {
                    return@withContext null
                }
            }
        }

    /**
     * Retrieves the [JSONObject] associated with the key.
     *
     * @param key The key for the value.
     * @return The [JSONObject] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getJSONObject(key: String): JSONObject? = withContext(
        context = ioCoroutineContext,
    ) {
        // Both storage types are handled, so a JSONObject stored in either place is found. The
        // elvis exits early with null for keys missing from the directory.
        return@withContext when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(
                key = key,
                valueType = JSONObject::class,
            )

            DataStorageType.FILE -> fileStorage.get(
                key = key,
                valueType = JSONObject::class,
            )
        }
    }

    /**
     * Retrieves the [ByteArray] associated with the key.
     *
     * @param key The key for the value.
     * @return The [ByteArray] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getByteArray(key: String): ByteArray? = withContext(
        context = ioCoroutineContext,
    ) {
        // Both storage types are handled because byte arrays of two megabytes or more are kept in
        // files.
        return@withContext when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(
                key = key,
                valueType = ByteArray::class,
            )

            DataStorageType.FILE -> fileStorage.get(
                key = key,
                valueType = ByteArray::class,
            )
        }
    }

    /**
     * Retrieves the [InputStream] associated with the key.
     *
     * @param key The key for the value.
     * @return The [InputStream] value if the key exists. Otherwise, `null`.
     */
    override suspend fun getInputStream(key: String): InputStream? = withContext(
        context = ioCoroutineContext,
    ) {
        // Both storage types are handled because large streams are kept in files.
        return@withContext when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(
                key = key,
                valueType = InputStream::class,
            )

            DataStorageType.FILE -> fileStorage.get(
                key = key,
                valueType = InputStream::class,
            )
        }
    }

    /**
     * Retrieves the [DataModel] associated with the key.
     *
     * @param key The key for the value.
     * @param modelClass [KClass] of the [DataModel]
     * @return The [DataModel] value if the key exists. Otherwise, `null`.
     */
    override suspend fun <T : DataModel> getDataModel(
        key: String,
        modelClass: KClass<T>,
    ): T? = withContext(context = ioCoroutineContext) {
        // Data models are only ever written to SharedPreferences, so any other recorded storage
        // yields null.
        when (getStorageInformation(key) ?: return@withContext null) {
            DataStorageType.SHARED_PREFERENCES -> {
                return@withContext sharedPreferencesStorage.getDataModel(
                    key = key,
                    valueType = modelClass,
                )
            }
            else -> {
                return@withContext null
            }
        }
    }

    /**
     * Checks whether the key already exists in the store.
     *
     * @param key The key which will be checked.
     * @return True if exists, false otherwise.
     */
    override suspend fun contains(key: String): Boolean = withContext(context = ioCoroutineContext) {
        // True only when the directory has the key and the recorded storage also reports it.
        return@withContext when (getStorageInformation(key) ?: return@withContext false) {
            DataStorageType.SHARED_PREFERENCES -> {
                sharedPreferencesStorage.contains(key = key)
            }
            DataStorageType.FILE -> {
                fileStorage.contains(key = key)
            }
        }
    }

    /**
     * Removes a key and associated value from the store.
     *
     * @param key The key that needs to be removed.
     * @return True if existed and removed successfully, false otherwise.
     */
    override suspend fun remove(key: String): Boolean = withContext(context = ioCoroutineContext) {
        // A key with no directory entry counts as absent, even if a storage still holds a value
        // for it.
        val storage = getStorageInformation(key = key) ?: return@withContext false
        if (!directorySharedPreferences.containsInDirectory(key = key)) return@withContext false
        // The directory entry is removed before the value. If removing the value then fails, the
        // leftover value is already invisible to getters, which consult the directory before any
        // storage. The result is true only when both steps succeed.
        if (directorySharedPreferences.removeFromDirectory(key = key)) {
            return@withContext remove(
                key = key,
                storage = storage,
            )
        }
        return@withContext false
    }

    /**
     * Clears all the data from the store.
     *
     * @return True if everything is cleared, false otherwise.
     */
    override suspend fun clear(): Boolean = withContext(context = ioCoroutineContext) {
        // Stops at the first failure: if SharedPreferences cannot be cleared, file storage is left
        // as it is and false is returned.
        if (!sharedPreferencesStorage.clearAll()) return@withContext false
        return@withContext fileStorage.clearAll()
    }

    /**
     * Initializes the file storage
     */
    private suspend fun initializeStores() = withContext(ioCoroutineContext) {
        // Only file storage is initialized here.
        fileStorage.initializeAll()
    }

    /**
     * Gets storage information
     *
     * @param key Key of th entry to fetch information for
     * @return [DataStorageType] of store location
     */
    private suspend fun getStorageInformation(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        // The directory records where each key lives. Null means the key was never stored or has
        // been removed, and callers then return null, or false for contains and remove.
        directorySharedPreferences.getFromDirectory(key = key)
    }

    /**
     * Stores [data] in a File under [key] and updates the directory with the appropriate [DataStorageType]
     *
     * @param key The key that will identify the value.
     * @param data The data that will be stored.
     */
    private suspend fun <T> putInFile(key: String, data: T): Boolean = withContext(
        context = ioCoroutineContext,
    ) {
        // The key is cleared first for the same reason as in putInSharedPreferencesStorage: an
        // earlier value kept in SharedPreferences must not survive next to the new file.
        remove(key = key)
        // The directory is written only after the file write succeeds, so a failed write leaves
        // the key absent.
        if (fileStorage.put(key = key, value = data)) return@withContext storeInDirectory(key = key, dataStorageType = DataStorageType.FILE)
        return@withContext false
    }

    /**
     * Stores [value] with [key]
     *
     * @param key The key that will identify the value.
     * @param value The value that will be stored.
     */
    private suspend fun <T : Any> putInSharedPreferencesStorage(
        key: String,
        value: T,
    ): Boolean = withContext(context = ioCoroutineContext) {
        // The key is cleared first through the public remove. This drops an old value and its
        // directory entry from whichever storage held it, so a value that moves between
        // SharedPreferences and file storage leaves no stale copy. The result is ignored because
        // the key may not exist yet.
        remove(key = key)
        if (!sharedPreferencesStorage.put(key = key, value = value)) return@withContext false
        storeInDirectory(key = key, dataStorageType = DataStorageType.SHARED_PREFERENCES)
    }

    /**
     * Stores [value] with [key]
     *
     * @param key The key that will identify the value.
     * @param value The set that will be stored.
     * @param elementClass The element class
     */
    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>,
    ): Boolean = withContext(context = ioCoroutineContext) {
        // The key is cleared first so that a previous value of any type, in either storage, is
        // dropped before the set is written.
        remove(key = key)
        if (!sharedPreferencesStorage.putSet(
                key = key,
                value = value,
                elementClass = elementClass,
            )
        ) {
            return@withContext false
        }
        storeInDirectory(key = key, dataStorageType = DataStorageType.SHARED_PREFERENCES)
    }

    /**
     * Retrieves a value of type [valueType] from [sharedPreferencesStorage]
     *
     * @param key Key of entry to fetch
     * @return Requested value
     */
    private suspend fun <T : Any> getFromSharedPreferencesStorage(key: String, valueType: KClass<T>): T? =
        withContext(ioCoroutineContext) {
            return@withContext sharedPreferencesStorage.get(key = key, valueType = valueType)
        }

    /**
     * Retrieves a set of value [elementClass] from [sharedPreferencesStorage]
     *
     * @param key Key of entry to fetch
     * @param elementClass The element class
     * @return Requested value
     */
    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(
        key: String,
        elementClass: KClass<T>,
    ): Set<T>? = withContext(ioCoroutineContext) {
        return@withContext sharedPreferencesStorage.getSet(
            key = key,
            elementClass = elementClass,
        )
    }

    /**
     * Records the [dataStorageType] of [key] in [directorySharedPreferences], removing the value
     * from that storage if recording fails
     *
     * @param key Key of the entry
     * @return True if recorded, false otherwise
     */
    private suspend fun storeInDirectory(
        key: String,
        dataStorageType: DataStorageType,
    ): Boolean =
        withContext(context = ioCoroutineContext) {
            // Getters find values only through the directory. If the key cannot be recorded, the
            // value just written is removed again so it does not sit unreachable in storage, and
            // the put fails.
            if (!directorySharedPreferences.storeInDirectory(
                    key = key,
                    store = dataStorageType,
                )
            ) {
                remove(key = key, storage = dataStorageType)
                return@withContext false
            }
            else return@withContext true
        }

    /**
     * Removes key value pair from [storage]
     *
     * @param key Key of entry to delete
     * @return True if removed, false otherwise
     */
    private suspend fun remove(
        key: String,
        storage: DataStorageType,
    ): Boolean = withContext(context = ioCoroutineContext) {
        return@withContext when (storage) {
            DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key = key)
            DataStorageType.FILE -> fileStorage.remove(fileName = key)
        }
    }

    /**
     * Tells if some piece of data is large. See definition of large above.
     *
     * @param data The data that might be large.
     * @return True if the data is large, false otherwise.
     */
    private fun <T> dataIsLarge(data: T): Boolean {
        // A JSONObject is measured by the UTF-8 byte length of its serialized string, so non-ASCII
        // characters count as several bytes each.
        val bytesNumOfData = when (data) {
            is JSONObject -> data.toString().toByteArray().size
            is ByteArray -> data.size
            is InputStream -> data.use {
                // A stream measured here is read to its end and closed, so it cannot be stored
                // afterwards. put for InputStream measures a buffered copy of the bytes instead.
                it.readBytes().size
            }
            else -> {
                // Any other type counts as one byte, so it is never treated as large.
                1
            }
        }
        // Integer division makes this true only from two whole megabytes up: 2,097,151 bytes gives
        // 1 and stays in SharedPreferences, while 2,097,152 bytes (2 * 1048576) gives 2 and goes
        // to a file.
        return bytesNumOfData / BytesInMb > 1
    }
}
