package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Many SDK components will require a persistence layer where they can store and retrieve data via a
 * key value store. This is a common interface for setting and getting those data elements.
 */
interface KeyValueStore {
    /**
     * Gets a
     * [String]
     * value for a given key or null if the key is not in the store.
     */
    public suspend fun getString(key: String): String?

    /**
     * Gets a
     * [Boolean]
     * value for a given key or null if the key is not in the store.
     */
    public suspend fun getBoolean(key: String): Boolean?

    /**
     * Gets a
     * [Set]
     * value for a given key or null if the key is not in the store.
     */
    public suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?

    /**
     * Gets a
     * [Int]
     * value for a given key or null if the key is not in the store.
     */
    public suspend fun getInt(key: String): Int?

    /**
     * Gets a
     * [Long]
     * value for a given key or null if the key is not in the store.
     */
    public suspend fun getLong(key: String): Long?

    /**
     * Gets a
     * [Float]
     * value for a given key or null if the key is not in the store.
     */
    public suspend fun getFloat(key: String): Float?

    /**
     * Gets a
     * [ByteArray]
     * value for a given key or null if the key is not in the store.
     */
    public suspend fun getByteArray(key: String): ByteArray?

    /**
     * Gets a [DataModel] value for a given key or null if the key is not in the store.
     */
    public suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?

    /**
     * Gets an [InputStream] for the given key or null if the key is not in the store.
     */
    public suspend fun getInputStream(key: String): InputStream?

    /**
     * Gets the [JSONObject] for the given key or null if the key is not in the store.
     */
    public suspend fun getJSONObject(key: String): JSONObject?

    /**
     * Returns whether this key is currently in the store.
     */
    public suspend fun contains(key: String): Boolean

    /**
     * Puts a [String] value for a given key
     */
    public suspend fun put(key: String, value: String): Boolean

    /**
     * Puts a [Boolean] value for a given key
     */
    public suspend fun put(key: String, value: Boolean): Boolean

    /**
     * Puts a [Set] value for a given key
     */
    public suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean

    /**
     * Puts a [Int] value for a given key
     */
    public suspend fun put(key: String, value: Int): Boolean

    /**
     * Puts a [Long] value for a given key
     */
    public suspend fun put(key: String, value: Long): Boolean

    /**
     * Puts a [Float] value for a given key
     */
    public suspend fun put(key: String, value: Float): Boolean

    /**
     * Puts a [ByteArray] value for a given key
     */
    public suspend fun put(key: String, data: ByteArray): Boolean

    /**
     * Puts a [DataModel] for the given key.
     */
    public suspend fun put(key: String, model: DataModel): Boolean

    /**
     * Puts the bytes from the given [InputStream] into this key value store.
     */
    public suspend fun put(key: String, stream: InputStream): Boolean

    /**
     * Puts the given [JSONObject] into this key value store.
     */
    public suspend fun put(key: String, data: JSONObject): Boolean

    /**
     * Removes the given key from the store.
     */
    public suspend fun remove(key: String): Boolean

    /**
     * Clears all of the keys from the store.
     */
    public suspend fun clear(): Boolean
}
