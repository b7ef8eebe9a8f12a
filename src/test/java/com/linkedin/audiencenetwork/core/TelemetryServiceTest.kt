/*
 * Tests how the telemetry service batches events. Events queue per severity and are posted when a
 * queue reaches its size, when a report forces a send, or when the UI is hidden. report files
 * count identical MODEL_PREDICTION_FAILED events that differ from other calls only in severity.
 * awaitPosts waits until at least that many telemetry posts have arrived and returns the
 * severities in every post recorded so far. Initialize has already queued one INFO event, which
 * the counts below include.
 */
package com.linkedin.audiencenetwork.core

import android.content.ComponentCallbacks2
import com.linkedin.audiencenetwork.SdkUnderTest
import com.linkedin.audiencenetwork.idleFor
import com.linkedin.audiencenetwork.idleUntil
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelemetryServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = SdkUnderTest(app)
    private val telemetry = sdk.component.telemetryService()

    @After fun tearDown() = sdk.close()

    private fun report(severity: TelemetryEventSeverity, count: Int = 1, forceSend: Boolean = false) = repeat(count) {
        telemetry.reportEvent(TelemetryEvent(TelemetryEventType.MODEL_PREDICTION_FAILED, severity, 1L), forceSend)
    }

    /** The severities of the events in each telemetry post, once [posts] of them have arrived. */
    private fun awaitPosts(posts: Int): List<List<String>> {
        idleUntil { sdk.backend.received("/lanSdkTelemetryEvents").size >= posts }
        return sdk.backend.received("/lanSdkTelemetryEvents").map { post ->
            val events = JSONObject(post.body).getJSONArray("events")
            List(events.length()) { events.getJSONObject(it).getString("severity") }
        }
    }

    /**
     * The posts show that a queue is sent at 5 CRITICAL, 10 WARNING or 15 INFO events. The 4, 9
     * and 13 reports, plus the queued INFO event, stay one short of each size. One more of each
     * then yields exactly three posts, each holding a single severity, and the extra idle confirms
     * that no fourth post follows.
     */
    @Test fun eachSeverityIsPostedAsOneBatchAtItsThreshold() {
        report(TelemetryEventSeverity.CRITICAL, 4)
        report(TelemetryEventSeverity.WARNING, 9)
        report(TelemetryEventSeverity.INFO, 13) // initialize already reported the bidder token's event
        report(TelemetryEventSeverity.CRITICAL)
        report(TelemetryEventSeverity.WARNING)
        report(TelemetryEventSeverity.INFO)
        val posts = awaitPosts(3)
        idleFor(300)
        assertEquals(3, sdk.backend.received("/lanSdkTelemetryEvents").size)
        assertEquals(mapOf("CRITICAL" to 5, "WARNING" to 10, "INFO" to 15), posts.associate { it.first() to it.size })
        posts.forEach { assertEquals(1, it.toSet().size) }
    }

    /**
     * Of six CRITICAL reports, the first five go out as one batch and the sixth stays queued. A
     * forced report then posts it together with the new event, two in all.
     */
    @Test fun eventsReportedWhileABatchIsInFlightWaitForTheNextOne() {
        report(TelemetryEventSeverity.CRITICAL, 6)
        assertEquals(listOf(List(5) { "CRITICAL" }), awaitPosts(1))
        idleFor(300)
        report(TelemetryEventSeverity.CRITICAL, forceSend = true)
        assertEquals(listOf(5, 2), awaitPosts(2).map { it.size })
    }

    /**
     * Trimming memory with UI_HIDDEN sends every non-empty queue, including INFO, which holds the
     * event from initialize.
     */
    @Test fun hiddenUiFlushesEveryWaitingQueue() {
        report(TelemetryEventSeverity.CRITICAL)
        report(TelemetryEventSeverity.WARNING)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals(setOf(listOf("INFO"), listOf("WARNING"), listOf("CRITICAL")), awaitPosts(3).toSet())
    }

    /**
     * A successful forced post empties its queue. A post refused with 503 keeps its event, so the
     * next successful post carries two.
     */
    @Test fun aSuccessfulPostEmptiesItsQueueAndARefusedOneKeepsIt() {
        report(TelemetryEventSeverity.WARNING, forceSend = true)
        assertEquals(listOf(listOf("WARNING")), awaitPosts(1))
        idleFor(300)
        sdk.backend.refuseWith = 503
        report(TelemetryEventSeverity.WARNING, forceSend = true)
        awaitPosts(2)
        idleFor(300)
        sdk.backend.refuseWith = null
        report(TelemetryEventSeverity.WARNING, forceSend = true)
        assertEquals(2, awaitPosts(3)[2].size)
    }

    /**
     * shutdown discards the four queued CRITICAL events. A forced report made afterwards is still
     * posted, holding only the new event.
     */
    @Test fun shutdownDropsWaitingEvents() {
        report(TelemetryEventSeverity.CRITICAL, 4)
        telemetry.shutdown()
        idleFor(300)
        report(TelemetryEventSeverity.CRITICAL, forceSend = true)
        assertEquals(listOf(listOf("CRITICAL")), awaitPosts(1))
    }
}
