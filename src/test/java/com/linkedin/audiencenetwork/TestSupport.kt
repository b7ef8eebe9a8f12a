package com.linkedin.audiencenetwork

import android.content.Context
import android.os.Looper
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.StandInBackend

/** Runs the paused main looper until [done] holds; the SDK delivers its callbacks there. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs the main looper for [millis], for work that gives no sign when it is done. */
fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    idleUntil { System.currentTimeMillis() >= end }
}

/** Calls [start] with a completion callback and waits for its result. */
fun awaitCompletion(start: ((Boolean) -> Unit) -> Unit): Boolean {
    var result: Boolean? = null
    start { result = it }
    idleUntil { result != null }
    return result!!
}

/** Runs [block] off the main thread, whose looper it keeps running, and returns its result. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> awaitOffMain(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    idleUntil { result.isCompleted }
    return result.getCompleted()
}

/** A stand-in backend that every SDK request is pointed at, and the SDK initialized against it. */
class SdkUnderTest(
    private val context: Context,
    apiKey: String = "api-key",
    logcatLoggingLevel: LogcatLoggingLevel? = null
) : AutoCloseable {
    val backend = StandInBackend().also { Routes.SERVER_BASE_URL = it.baseUrl }
    val initialized = awaitCompletion { complete ->
        if (logcatLoggingLevel == null) {
            LinkedInAudienceNetwork.initialize(context, "1.2.3", apiKey, complete)
        } else {
            LinkedInAudienceNetwork.initialize(context, "1.2.3", apiKey, logcatLoggingLevel = logcatLoggingLevel, prefixTag = "Test", complete = complete)
        }
    }
    val component: CoreComponent = CoreServiceProvider.getComponent()!!

    /** Waits for the access token that initialize fetches in the background. */
    fun awaitAccessToken(): String {
        idleUntil { component.authenticationService().getAccessToken() != null }
        return component.authenticationService().getAccessToken()!!.token
    }

    override fun close() {
        if (LinkedInAudienceNetwork.isInitialized) {
            assertTrue(awaitCompletion { LinkedInAudienceNetwork.shutdown(context, it) })
        }
        backend.close()
        Routes.SERVER_BASE_URL = null
    }
}
