package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * FileStorage stores and retrieves persistence data to and from the file system.
 *
 * @param appContext Application context.
 * @param moduleName Module name used to create directories for this module.
 * @param logger Logger used to print messages from this class.
 * @param ioCoroutineContext IO coroutine context used to write to disk on a background thread.
 * @param liUncaughtExceptionHandler Exception handler used for logging and crash reporting.
 *
 * Example:
 * A module with name "alfred" would create this directory structure:
 * /FileDir
 *    /alfred
 *      alfred_content.json
 *
 */
class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    internal val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
) {
    private val moduleDirectory = File(appContext.filesDir, moduleName)

    /**
     * @return True if initialized successfully, false otherwise.
     *
     * Called before persisting/retrieving information to file system
     */
    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        // mkdirs returns false for an existing directory, so the existence check must come first.
        if (!moduleDirectory.exists()) {
            if (!moduleDirectory.mkdirs()) {
                logger.error(LOG_TAG, { "Failed to create module directory" }, null)
                return@withContext false
            }
        }
        true
    }

    /**
     * @param key Key of data being persisted.
     * @param value Data being persisted.
     *
     * Persist data to the region specific to this module
     */
    suspend fun <T> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        // The directory is re-checked on every put because clearAll may have deleted it.
        if (!initializeAll()) {
            logger.error(LOG_TAG, { "Failed to initialize storage, could not put data for key: $key" }, null)
            return@withContext false
        }
        return@withContext putInFile(key, value)
    }

    /**
     * @param key Key of data being retrieved.
     * @param valueType Type of data being retrieved.
     * @returns data for requested [key]
     *
     * Retrieve persisted data
     */
    suspend fun <T> get(
        key: String,
        valueType: KClass<*>,
    ): T? = withContext(ioCoroutineContext) {
        // get file with ext from key
        val extension = when (valueType) {
            // These extensions must match getFileNameWithExtension, otherwise get opens a
            // different file than put wrote.
            JSONObject::class -> ".json"
            String::class, InputStream::class, ByteArray::class -> ".txt"
            else -> ""
        }
        val fileToBeRead = File(moduleDirectory, key + extension)
        val value = try {
            // A key that was never stored fails here and returns null.
            FileInputStream(fileToBeRead)
        } catch (cause: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                LOG_TAG,
                { "Failed to open file for key: $key" },
                cause
            )
            return@withContext null
        }
        try {
            // Content is read back byte for byte: ByteArray and InputStream reads get the stored
            // bytes, String and JSONObject reads decode them as UTF-8, the charset put writes.
            value.use { it.readBytes() }
                .let {
                    @Suppress("UNCHECKED_CAST")
                    when (valueType) {
                        String::class -> it.decodeToString()
                        JSONObject::class -> JSONObject(it.decodeToString())
                        ByteArray::class -> it
                        // The InputStream is rebuilt in memory from the stored bytes.
                        InputStream::class -> it.inputStream()
                        else -> null
                    } as T?
                }
        } catch (cause: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                LOG_TAG,
                { "Failed to read data for key: $key" },
                cause
            )
            null
        }
    }

    /**
     * @param key Name of file being checked.
     * @returns true if given file name exists as a file in our dir
     *
     * Checks whether given file name exists as a file in our dir
     */
    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        // The extension is ignored, so this is true whatever type was stored under the key.
        getFileFromFileName(key)?.exists() ?: false
    }

    /**
     * @param fileName Name of file being removed.
     * @returns false only if an existing file could not be deleted
     *
     * Remove file from file system
     */
    suspend fun remove(fileName: String): Boolean = withContext(ioCoroutineContext) {
        // A missing file counts as success. Otherwise the result of delete is returned.
        getFileFromFileName(fileName)?.delete() ?: run {
            logger.error(LOG_TAG, { "No file found to remove for name: $fileName" }, null)
            true
        }
    }

    /**
     * Clears an entire directory
     */
    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // This removes the module directory itself, and put recreates it through initializeAll. It
        // also returns true when the directory was already absent.
        moduleDirectory.deleteRecursively()
    }

    /**
     * @param key Key of file being persisted.
     * @param value Content to be persisted.
     * @returns Whether content was persisted successfully.
     *
     * Writes information to a file
     */
    private suspend fun <T> putInFile(
        key: String,
        value: T,
    ): Boolean = withContext(ioCoroutineContext) {
        val fileNameWithExt = getFileNameWithExtension(key, value)
        val fileToBeWritten = File(moduleDirectory, fileNameWithExt)
        val fileStream = try {
            // An existing file for this key is truncated here, before the value type is checked.
            FileOutputStream(fileToBeWritten)
        } catch (cause: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, throwable = cause)
            logger.error(
                LOG_TAG,
                { "Failed to open output stream for key: $key, file: $fileNameWithExt" },
                cause
            )
            return@withContext false
        }
        try {
            fileStream.use {
                when (value) {
                    is JSONObject -> {
                        it.write(value.toString().toByteArray())
                        true
                    }
                    is String -> {
                        it.write(value.toByteArray())
                        true
                    }
                    is ByteArray -> {
                        it.write(value)
                        true
                    }
                    is InputStream -> {
                        value.use { i ->
                            try {
                                i.reset()
                            } catch (cause: IOException) {
                                // No mark to return to: the stream is copied from where it stands.
                            }
                            // The stream is rewound before copying when it can be, and this returns
                            // true only if at least one byte was copied, so an empty stream reports
                            // false even though an empty file is left behind.
                            i.copyTo(fileStream) > 0
                        }
                    }
                    else -> false
                }
            }
        } catch (cause: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, throwable = cause)
            logger.error(
                LOG_TAG,
                { "Failed to write data for key: $key, file: $fileNameWithExt" },
                cause
            )
            false
        }
    }

    /**
     * @param data: data passed to function
     * @returns fileName with file extension appended
     * Returns expected file extension at the end of file name
     */
    private fun <T> getFileNameWithExtension(key: String, data: T): String {
        // Types other than these get no extension, and get then looks for the bare key.
        var keyWithExt = key
        if (data is JSONObject) {
            keyWithExt += ".json"
        } else if (data is String || data is ByteArray || data is InputStream) {
            keyWithExt += ".txt"
        }
        return keyWithExt
    }

    /**
     * @param fileName Name of file being checked.
     * @returns File object for given file name.
     *
     * Get instance of file object with given raw file name
     */
    private fun getFileFromFileName(fileName: String): File? {
        val reqFileList = moduleDirectory.listFiles { _, name ->
            val cutIndex = name.lastIndexOf('.')
            // Only the last extension is stripped, so "a.b.txt" matches key "a.b". If both
            // "k.json" and "k.txt" exist, the first one listed wins.
            val processedFileName = if (cutIndex >= 0) name.substring(0, cutIndex) else name
            fileName == processedFileName
        }
        // listFiles returns null when the module directory does not exist, which is treated like
        // no match.
        if (reqFileList.isNullOrEmpty()) return null
        return reqFileList[0]
    }

    private companion object {
        private const val LOG_TAG = "FileStorage"
    }
}
