/*
 * Tests the core helpers that the SDK component hands out: the permission checker, the logcat
 * logger, the uncaught-exception handler and the WorkManager the SDK selects. Each test calls
 * start, which initializes the SDK through SdkUnderTest and remembers it. tearDown shuts that SDK
 * down, restores the default uncaught-exception handler captured at construction, and forgets the
 * process-wide WorkManager, so none of these leak into the next test. Logged lines are read back
 * from Robolectric's ShadowLog by tag, where the tag is the configured prefix joined to the module
 * name.
 */
package com.linkedin.audiencenetwork.core

import android.Manifest
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.linkedin.audiencenetwork.SdkUnderTest
import com.linkedin.audiencenetwork.idleFor
import com.linkedin.audiencenetwork.idleUntil
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreUtilitiesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var sdk: SdkUnderTest? = null
    /**
     * This is read when the test instance is built, before start installs the SDK's handler, so
     * tearDown can put the earlier one back.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * A null level makes SdkUnderTest call initialize without logging options.
     */
    private fun start(level: LogcatLoggingLevel? = null) = SdkUnderTest(app, logcatLoggingLevel = level).also { sdk = it }.component

    @After fun tearDown() {
        sdk?.close()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        resetWorkManager()
    }

    /** WorkManager is a process-wide singleton that outlives the test; this forgets it. */
    private fun resetWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        // Both static fields are nulled through reflection. Otherwise WorkManager.getInstance
        // would return an instance configured by an earlier test, and the logging-level assertions
        // below would check the wrong configuration.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Several classes log under one tag, so a line counts only if its message contains the class
     * tag followed by a colon.
     */
    private fun logged(tag: String, classTag: String) = ShadowLog.getLogsForTag(tag).filter { " $classTag: " in it.msg }

    @Test fun permissionChecks() {
        val capabilities = start().capabilitiesHelper()
        // Three permissions are granted. RECORD_AUDIO, ACTIVITY_RECOGNITION, the empty string and
        // the unprefixed name "CAMERA" are then all reported as not granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(true, capabilities.isPermissionGranted(Manifest.permission.CAMERA))
        assertEquals(false, capabilities.isPermissionGranted(Manifest.permission.RECORD_AUDIO))
        assertEquals(false, capabilities.isPermissionGranted(""))
        assertEquals(false, capabilities.isPermissionGranted("CAMERA"))
        assertEquals(true, capabilities.isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        assertEquals(false, capabilities.isPermissionGranted(Manifest.permission.ACTIVITY_RECOGNITION))
        // A permission group name is accepted as well, and with these grants it is reported as
        // granted.
        assertEquals(true, capabilities.isPermissionGranted(Manifest.permission_group.NEARBY_DEVICES))
    }

    @Test fun logcatLoggerPrintsFromTheConfiguredLevelUp() {
        // At WARN level, error and warn are printed and info is not. The info message lambda is
        // never even called.
        val logger = start(LogcatLoggingLevel.WARN).logcatLogger()
        var infoBuilt = false
        logger.error("LoggerTest", { "broken" })
        logger.warn("LoggerTest", { "careful" })
        logger.info("LoggerTest", { infoBuilt = true; "fyi" })
        // Printing happens asynchronously, so the test waits for the two expected lines and then
        // idles a further 200 ms, giving a stray info line time to appear.
        idleUntil { logged("Test-CORE_MODULE", "LoggerTest").size == 2 }
        idleFor(200)
        val lines = logged("Test-CORE_MODULE", "LoggerTest")
        assertEquals(setOf(Log.ERROR to "broken", Log.WARN to "careful"), lines.map { it.type to it.msg.substringAfter("LoggerTest: ") }.toSet())
        assertFalse(infoBuilt)
    }

    /**
     * With no level configured, nothing appears under the default tag LanSdk-CORE_MODULE and the
     * message lambda never runs.
     */
    @Test fun disabledLoggerPrintsNothing() {
        val logger = start().logcatLogger()
        var built = false
        logger.error("LoggerTest", { built = true; "broken" })
        idleFor(200)
        assertTrue(logged("LanSdk-CORE_MODULE", "LoggerTest").isEmpty())
        assertFalse(built)
    }

    /**
     * The handler that start installs wraps the test's handler. On a worker thread, a crash whose
     * top frame is in the SDK package is swallowed, while an app crash is passed on.
     */
    @Test fun sdkCrashesAreReportedAndOthersPassedOn() {
        val passedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> passedOn.add(throwable) }
        start(LogcatLoggingLevel.ERROR)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val sdkCrash = IllegalStateException("sdk").apply {
            stackTrace = arrayOf(StackTraceElement("com.linkedin.audiencenetwork.core.Some", "run", "Some.kt", 1))
        }
        val appCrash = IllegalStateException("app").apply {
            stackTrace = arrayOf(StackTraceElement("com.example.App", "run", "App.kt", 1))
        }
        val worker = Thread()
        handler.uncaughtException(worker, sdkCrash)
        handler.uncaughtException(worker, appCrash)
        assertEquals(listOf<Throwable>(appCrash), passedOn)
        handler.uncaughtException(Thread.currentThread(), sdkCrash) // the main thread, whose loop it ended
        // On the current thread, the same SDK crash is passed on as well.
        assertEquals(listOf<Throwable>(appCrash, sdkCrash), passedOn)
        idleUntil { logged("Test-CORE_MODULE", "LiUncaughtExceptionHandlerImpl").any { "java.lang.AssertionError" in it.msg } }
    }

    /**
     * If the app has already initialized WorkManager, the SDK uses that same instance and leaves
     * its ERROR logging level untouched.
     */
    @Test fun workManagerIsTheAppsWhenItHasOne() {
        WorkManager.initialize(app, Configuration.Builder().setMinimumLoggingLevel(Log.ERROR).build())
        val workManager = start(LogcatLoggingLevel.DEBUG).workManager()
        assertSame(WorkManager.getInstance(app), workManager)
        assertEquals(Log.ERROR, (workManager as WorkManagerImpl).configuration.minimumLoggingLevel)
    }

    /**
     * If no instance exists, the SDK initializes WorkManager itself, mapping DEBUG to VERBOSE and
     * WARN to INFO.
     */
    @Test fun workManagerIsInitializedWithTheSdksLoggingLevel() {
        assertEquals(Log.VERBOSE, (start(LogcatLoggingLevel.DEBUG).workManager() as WorkManagerImpl).configuration.minimumLoggingLevel)
        // The first SDK is shut down and WorkManager forgotten; without this, the second start
        // would get back the VERBOSE instance.
        sdk!!.close()
        resetWorkManager()
        assertEquals(Log.INFO, (start(LogcatLoggingLevel.WARN).workManager() as WorkManagerImpl).configuration.minimumLoggingLevel)
    }
}
