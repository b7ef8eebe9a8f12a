/*
 * Tests the SDK's key-value store, which keeps small values in shared preferences and values of 2
 * MiB or more as files under filesDir/CORE_MODULE. fileOf finds a key's backing file by its name
 * without extension, so a null result means the key is not held in a file. Most tests use the
 * store from the SDK that SdkUnderTest initializes for each test instance. Two tests instead build
 * KeyValueStoreImpl, FileStorage or SharedPreferencesStorage directly from the component's logger,
 * exception handler and the IO dispatcher.
 */
package com.linkedin.audiencenetwork.core

import android.content.ContextWrapper
import android.content.SharedPreferences
import com.google.gson.Gson
import com.linkedin.audiencenetwork.SdkUnderTest
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import com.linkedin.audiencenetwork.core.internal.persistence.FileStorage
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.persistence.SharedPreferencesStorage
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for every test method, so each test gets a freshly initialized
     * SDK, which tearDown shuts down.
     */
    private val sdk = SdkUnderTest(app)
    private val store = sdk.component.keyValueStore()
    /**
     * This is 2,097,152 bytes, the size at which values are stored as files.
     */
    private val twoMiB = 2 * 1024 * 1024

    @After fun tearDown() = sdk.close()

    /**
     * This returns null both when the directory does not exist yet and when no file matches the
     * key.
     */
    private fun fileOf(key: String) = File(app.filesDir, "CORE_MODULE").listFiles()?.firstOrNull { it.nameWithoutExtension == key }

    /**
     * Round-trips every value type that put accepts. A set needs its element class on both put and
     * get. The stream's CR LF bytes come back unchanged, and a three-byte array is not stored as a
     * file.
     */
    @Test fun everyPutHasItsGet() = runBlocking {
        assertTrue(store.put("string", "text"))
        assertTrue(store.put("boolean", true))
        assertTrue(store.put("int", 7))
        assertTrue(store.put("long", 1L shl 40))
        assertTrue(store.put("float", 2.5f))
        assertTrue(store.put("set", setOf("a", "b"), String::class))
        assertTrue(store.put("json", JSONObject().put("k", "v")))
        assertTrue(store.put("bytes", byteArrayOf(0, -1, 2)))
        assertTrue(store.put("stream", byteArrayOf(0, -1, 13, 10).inputStream()))
        assertTrue(store.put("model", MobilePublisher("1.0", "0.0.6", "app.id")))

        assertEquals("text", store.getString("string"))
        assertEquals(true, store.getBoolean("boolean"))
        assertEquals(7, store.getInt("int"))
        assertEquals(1L shl 40, store.getLong("long"))
        assertEquals(2.5f, store.getFloat("float"))
        assertEquals(setOf("a", "b"), store.getSet("set", String::class))
        assertEquals("v", store.getJSONObject("json")!!.getString("k"))
        assertArrayEquals(byteArrayOf(0, -1, 2), store.getByteArray("bytes"))
        assertArrayEquals(byteArrayOf(0, -1, 13, 10), store.getInputStream("stream")!!.readBytes())
        assertEquals(MobilePublisher("1.0", "0.0.6", "app.id"), store.getDataModel("model", MobilePublisher::class))
        assertNull(store.getString("never-stored"))
        assertNull(fileOf("bytes"))
    }

    @Test fun valuesOfTwoMiBOrMoreGoToFiles() = runBlocking {
        // At 2,097,151 bytes this stays in preferences, while the 2,097,152-byte array and the
        // JSON holding a 2 MiB string go to .txt and .json files.
        val justUnder = ByteArray(twoMiB - 1) { 'a'.code.toByte() }
        val large = ByteArray(twoMiB) { it.toByte() } // every byte value, "\r\n" and invalid UTF-8 among them
        val largeJson = JSONObject().put("k", "c".repeat(twoMiB))

        assertTrue(store.put("under", justUnder))
        assertTrue(store.put("bytes", large))
        assertTrue(store.put("json", largeJson))
        assertTrue(store.put("stream", large.inputStream()))

        assertNull(fileOf("under"))
        assertTrue(fileOf("bytes")!!.name.endsWith(".txt"))
        assertTrue(fileOf("json")!!.name.endsWith(".json"))
        assertArrayEquals(justUnder, store.getByteArray("under"))
        assertArrayEquals(large, store.getByteArray("bytes"))
        assertEquals(largeJson.getString("k"), store.getJSONObject("json")!!.getString("k"))
        assertArrayEquals(large, store.getInputStream("stream")!!.readBytes())
        // contains also sees keys that are held in files.
        assertTrue(store.contains("bytes"))
    }

    /**
     * A key that grows past the threshold moves into a file. When it is written small again, its
     * file is removed and the new string is read back.
     */
    @Test fun aKeyMovesBetweenStorages() = runBlocking {
        store.put("key", byteArrayOf(1))
        store.put("key", ByteArray(twoMiB) { 'x'.code.toByte() })
        assertEquals(twoMiB, store.getByteArray("key")!!.size)

        store.put("key", "small again")
        assertNull(fileOf("key"))
        assertEquals("small again", store.getString("key"))
    }

    @Test fun aKeyTheDirectoryCannotRecordIsNotStored() = runBlocking {
        // This context returns the real preferences for every name except the directory
        // preferences. For those, the editor stages edits normally, but commit reports false.
        val failingDirectory = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
                val real = super.getSharedPreferences(name, mode)
                if (name != "linkedinAudienceNetworkDirectorySharedPreferences") return real
                return object : SharedPreferences by real {
                    override fun edit(): SharedPreferences.Editor {
                        val editor = real.edit()
                        return object : SharedPreferences.Editor by editor {
                            override fun putString(key: String?, value: String?) = apply { editor.putString(key, value) }
                            override fun commit() = false
                        }
                    }
                }
            }
        }
        // The store is built directly under the name FAILING, with its own Mutex and Gson, so only
        // the failing context is involved.
        val failingStore = KeyValueStoreImpl(failingDirectory, "FAILING", sdk.component.logcatLogger(), Dispatchers.IO,
            sdk.component.liUncaughtExceptionHandler(), Mutex(), Gson())
        // When the directory commit fails, put returns false and the value cannot be read
        // afterwards.
        assertFalse(failingStore.put("key", "value"))
        assertNull(failingStore.getString("key"))
    }

    /**
     * FileInputStream does not support mark, and the file storage still overwrites the earlier
     * "old" with the stream's content. The preferences storage is given a BufferedInputStream,
     * which does support mark.
     */
    @Test fun aStreamThatCannotRewindIsStoredFromWhereItStands() = runBlocking {
        val source = File(app.cacheDir, "source").apply { writeText("new") }
        val logger = sdk.component.logcatLogger()
        val handler = sdk.component.liUncaughtExceptionHandler()
        val files = FileStorage(app, "REWIND", logger, Dispatchers.IO, handler)
        assertTrue(files.put("key", "old"))
        assertTrue(files.put("key", source.inputStream()))
        assertEquals("new", files.get<String>("key", String::class))
        val preferences = SharedPreferencesStorage(app, "REWIND", logger, Dispatchers.IO, handler, Gson())
        assertTrue(preferences.put("key", source.inputStream().buffered()))
        assertEquals("new", preferences.get("key", InputStream::class)!!.readBytes().decodeToString())
    }

    /**
     * remove returns true only for a key that is present, so a second remove returns false. clear
     * drops both preference keys and file-backed keys and deletes the files.
     */
    @Test fun containsRemoveAndClear() = runBlocking {
        store.put("a", "1")
        store.put("big", ByteArray(twoMiB) { 'x'.code.toByte() })
        assertTrue(store.contains("a"))
        assertFalse(store.contains("b"))

        assertTrue(store.remove("a"))
        assertFalse(store.remove("a"))
        assertFalse(store.contains("a"))
        assertNull(store.getString("a"))

        store.put("c", 3)
        assertTrue(store.clear())
        assertFalse(store.contains("c"))
        assertFalse(store.contains("big"))
        assertNull(store.getInt("c"))
        assertNull(fileOf("big"))
    }
}
