/*
 * A per-module key-value store backed by one Android SharedPreferences file whose name ends with
 * the module name. Every method switches to the injected IO coroutine context with withContext.
 * Every write calls commit(), so callers suspend until the write finishes and get its success
 * flag. Numbers, booleans, JSON objects, byte arrays, streams, data models and collections are all
 * kept as strings: numbers and booleans as their text, binary data as Base64, and models and
 * collections as Gson JSON. Only string sets are stored in their native form, and reads turn the
 * string back into whichever type the caller asks for.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The lint warning against commit() is silenced because every write here calls commit() so it can
 * return whether the write succeeded.
 */
@SuppressLint("ApplySharedPref")
internal class SharedPreferencesStorage(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") internal val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") internal val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    internal val gson: Gson
) {
    /**
     * Each module name gets its own file, while two instances built with the same module name read
     * and write the same file.
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * This looks the file up again on every access, so the class reads it only once, through the
     * lazy property below.
     */
    private val mySharedPreferences: SharedPreferences
        get() {
            return appContext.getSharedPreferences(
                linkedinAudienceNetworkKeyValueStoreSharedPreferences,
                Context.MODE_PRIVATE
            )
        }

    /**
     * The lookup is deferred until first use, which for the methods in this class happens inside
     * withContext on the IO context.
     */
    internal val sharedPreferences: SharedPreferences by lazy {
        mySharedPreferences
    }

    @Suppress("unchecked_cast")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            // The requested class selects the parser, so the same stored text can be read as
            // different types, e.g. "42" gives "42" as String, 42 as Int and 42L as Long.
            val value: Any? = when (valueType) {
                String::class -> {
                    sharedPreferences.getString(key, null)
                }
                Boolean::class -> {
                    // The text is lowercased before the strict parse, so "TRUE" and "true" give
                    // true, while "yes" or "1" give null.
                    sharedPreferences.getString(key, null)?.lowercase()?.toBooleanStrictOrNull()
                }
                Int::class -> {
                    // A non-integer such as "12.5", or a number outside the Int range such as a
                    // large stored Long, gives null rather than an exception.
                    sharedPreferences.getString(key, null)?.toIntOrNull()
                }
                Long::class -> {
                    sharedPreferences.getString(key, null)?.toLongOrNull()
                }
                Float::class -> {
                    sharedPreferences.getString(key, null)?.toFloatOrNull()
                }
                JSONObject::class -> {
                    try {
                        sharedPreferences.getString(key, null)?.let {
                            JSONObject(it)
                        }
                    } catch (exception: JSONException) {
                        logger.warn(
                            "SharedPreferencesStorage",
                            // Recovers after this error by returning a null value.
                            {
                                "Failed to parse the value stored for key: $key in " +
                                    "$linkedinAudienceNetworkKeyValueStoreSharedPreferences as a JSONObject"
                            },
                            exception
                        )
                        null
                    }
                }
                ByteArray::class -> {
                    sharedPreferences.getString(key, null)?.let {
                        Base64.decode(it, Base64.DEFAULT)
                    }
                }
                InputStream::class -> {
                    sharedPreferences.getString(key, null)?.let {
                        // Streams are stored as Base64 like byte arrays, so the stream holds the
                        // stored bytes unchanged.
                        ByteArrayInputStream(Base64.decode(it, Base64.DEFAULT))
                    }
                }
                else -> {
                    // Recovers after this error by returning a null value.
                    logger.warn(
                        "SharedPreferencesStorage",
                        { "Unsupported value type ${valueType.simpleName} requested for key: $key" }
                    )
                    null
                }
            }
            // T is erased, so this cast is unchecked; each branch already yields an instance of
            // valueType or null, and the value is passed through as it is.
            value as? T?
        }
    }

    @Suppress("unchecked_cast")
    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            // Gson rebuilds the model from the JSON that put wrote for a DataModel value.
            val value = sharedPreferences.getString(key, null)?.let { value ->
                gson.fromJson(value, valueType.java)
            }
            value as? DataModel
        } as T?
    }

    @Suppress("unchecked_cast")
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                String::class -> {
                    // Only String elements are supported, matching putSet. Android requires that
                    // the set this returns is not modified.
                    sharedPreferences.getStringSet(key, null)
                }
                else -> {
                    // Recovers after this error by returning a null value.
                    logger.warn(
                        "SharedPreferencesStorage",
                        { "Unsupported element type requested for the set stored for key: $key" }
                    )
                    null
                }
            } as? Set<T>?
        }
    }

    suspend fun <T : Any> put(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            // The result is whether the commit reached disk, and false for an unsupported type.
            when (value) {
                is String -> {
                    sharedPreferences.edit().putString(key, value).commit()
                }
                is Boolean -> {
                    // Booleans are stored as "true" or "false", which the Boolean branch of get
                    // parses back.
                    sharedPreferences.edit().putString(key, "$value").commit()
                }
                is Int -> {
                    sharedPreferences.edit().putString(key, "$value").commit()
                }
                is Long -> {
                    sharedPreferences.edit().putString(key, "$value").commit()
                }
                is Float -> {
                    // A Float is stored as its text, e.g. 1.5f becomes "1.5", which toFloatOrNull
                    // turns back into 1.5f.
                    sharedPreferences.edit().putString(key, "$value").commit()
                }
                is JSONObject -> {
                    sharedPreferences.edit().putString(key, value.toString()).commit()
                }
                is ByteArray -> {
                    val encodedValue = Base64.encodeToString(value, Base64.DEFAULT)
                    sharedPreferences.edit().putString(key, encodedValue).commit()
                }
                is InputStream -> {
                    // A ByteArrayInputStream, such as one returned by get, has its mark at 0 by
                    // default, so a stream that was partly read is rewound and stored whole.
                    withContext(ioCoroutineContext) {
                        try {
                            value.reset()
                        } catch (exception: IOException) {
                            // No mark to return to: the stream is stored from where it stands.
                        }
                    }
                    // use() closes the caller's stream once its bytes have been read.
                    val streamAsString = Base64.encodeToString(value.use { it.readBytes() }, Base64.DEFAULT)
                    sharedPreferences.edit().putString(key, streamAsString).commit()
                }
                is DataModel -> {
                    // This check comes before Collection, so a model that is also a collection is
                    // stored through this branch. Either way the value is written as Gson JSON.
                    sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
                }
                is Collection<*> -> {
                    // Collections are stored as one JSON string, unlike putSet, which keeps a
                    // native string set; getSet cannot read them back.
                    sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
                }
                else -> {
                    // Recovers after this error by not putting the PUT changes.
                    logger.debug(
                        "SharedPreferencesStorage",
                        { "Unsupported value type ${value::class.simpleName} for key: $key" }
                    )
                    // Returning from withContext exits early with false and writes nothing.
                    return@withContext false
                }
            }
        }
    }

    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>): Boolean {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                String::class -> {
                    // A new set of strings is built from the elements, so the stored set is a
                    // different instance from the caller's.
                    sharedPreferences.edit().putStringSet(key, value.map { it.toString() }.toSet())
                        .commit()
                }
                else -> {
                    // Recovers after this error by not putting the PUT changes.
                    logger.debug(
                        "SharedPreferencesStorage",
                        { "Unsupported element type in the set of size ${value.size}" }
                    )
                    return@withContext false
                }
            }
        }
    }

    /**
     * The check matches a key whatever type was stored under it, including string sets.
     */
    suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.contains(key)
        }
    }

    suspend fun remove(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // Removing a key that is absent skips the commit and still reports success.
            if (sharedPreferences.contains(key)) {
                sharedPreferences.edit().remove(key).commit()
            } else {
                true
            }
        }
    }

    suspend fun clearAll(): Boolean {
        return withContext(ioCoroutineContext) {
            // This clears every key in this module's file only; files belonging to other module
            // names are untouched.
            sharedPreferences.edit().clear().commit()
        }
    }
}
