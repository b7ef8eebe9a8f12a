/*
 * Tests the network service and the tracking service against the backend that SdkUnderTest starts.
 * Requests sent through execute with the auth interceptor report to an Outcome listener, and the
 * test runs the main looper until one of its two fields is set. submitEvents builds a telemetry
 * submit request with an empty events array, which lets the tests check the Authorization header
 * and the handling of refused tokens. The remaining tests cover the data-model cache's expiry time
 * and the JSON that a tracking event is posted as.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.SdkUnderTest
import com.linkedin.audiencenetwork.awaitOffMain
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.idleUntil
import kotlinx.serialization.Serializable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A serializable event used as the tracking payload; its two fields are checked in the posted
 * eventBody.
 */
@Serializable
data class AdClick(val adId: String, val position: Int) : TrackingEvent

@RunWith(RobolectricTestRunner::class)
class NetworkAndTrackingTest {
    private val sdk = SdkUnderTest(RuntimeEnvironment.getApplication())
    private val network = sdk.component.networkService()

    @After fun tearDown() = sdk.close()

    /**
     * Only one of the two fields is expected to be set per request, and the test idles until
     * either one is.
     */
    private class Outcome : HttpResponseListener<JSONObject> {
        var response: HttpResponse<JSONObject>? = null
        var failure: Pair<String, Int>? = null
        override fun onSuccess(httpResponse: HttpResponse<JSONObject>) { response = httpResponse }
        override fun onFailure(reason: String, httpStatusCode: Int) { failure = reason to httpStatusCode }
    }

    /**
     * The body is supplied as a lambda together with its content type, application/json.
     */
    private fun submitEvents() = HttpRequest("${sdk.backend.baseUrl}/lanSdkTelemetryEvents?action=submit").apply {
        body = HttpRequestBody("application/json") { """{"events": []}""" }
    }

    /**
     * With the auth interceptor, the request carries "Bearer" plus the current token. The 200
     * reply parses into an empty JSONObject, and the token stays the same afterwards.
     */
    @Test fun authenticatedRequestCarriesTheBearerToken() {
        val token = sdk.awaitAccessToken()
        val outcome = Outcome()
        network.execute(submitEvents(), outcome, JSONObject::class.java, sdk.component.authHttpInterceptor())
        idleUntil { outcome.response != null || outcome.failure != null }
        assertEquals(200, outcome.response!!.statusCode)
        assertEquals(0, outcome.response!!.body!!.length())
        assertEquals("Bearer $token", sdk.backend.received("/lanSdkTelemetryEvents").last().headers["Authorization"])
        assertEquals(token, sdk.component.authenticationService().getAccessToken()!!.token)
    }

    /**
     * After issuedTokens is cleared, the backend answers the old token with 401. The SDK then
     * fetches a replacement on its own, and the next request carries it.
     */
    @Test fun aRefusedTokenIsReplacedAndTheNextRequestCarriesTheNewOne() {
        val refused = sdk.awaitAccessToken()
        sdk.backend.issuedTokens.clear()
        val outcome = Outcome()
        network.execute(submitEvents(), outcome, JSONObject::class.java, sdk.component.authHttpInterceptor())
        idleUntil { outcome.failure != null }
        assertEquals(401, outcome.failure!!.second)
        idleUntil { sdk.component.authenticationService().getAccessToken()?.token.let { it != null && it != refused } }
        val renewed = sdk.component.authenticationService().getAccessToken()!!.token
        assertEquals(listOf(renewed), sdk.backend.issuedTokens)
        val next = Outcome()
        network.execute(submitEvents(), next, JSONObject::class.java, sdk.component.authHttpInterceptor())
        idleUntil { next.response != null || next.failure != null }
        assertEquals(200, next.response!!.statusCode)
        assertEquals("Bearer $renewed", sdk.backend.received("/lanSdkTelemetryEvents").last().headers["Authorization"])
    }

    /**
     * Once the token is revoked, execute fails before returning, with a reason that names
     * HttpInterceptors. A fetch then starts, taking issuedTokens from one to two, and nothing
     * reaches the telemetry route.
     */
    @Test fun withoutATokenTheRequestFailsAndAFetchStarts() {
        sdk.awaitAccessToken()
        sdk.component.authenticationService().revokeAccessToken()
        val outcome = Outcome()
        network.execute(submitEvents(), outcome, JSONObject::class.java, sdk.component.authHttpInterceptor())
        assertTrue(outcome.failure!!.first.contains("HttpInterceptors"))
        idleUntil { sdk.backend.issuedTokens.size == 2 }
        assertTrue(sdk.backend.received("/lanSdkTelemetryEvents").isEmpty())
    }

    /**
     * The last argument is an absolute expiry time in epoch milliseconds. now + 60000 is still
     * readable, while now - 1 has already expired and reads as null.
     */
    @Test fun cacheKeepsADataModelUntilItsTtl() {
        val model = MobilePublisher("1.0", "0.0.6", "app.id")
        val now = System.currentTimeMillis()
        network.putDataModelInCache("kept", MobilePublisher.serializer(), model, now + 60_000)
        network.putDataModelInCache("expired", MobilePublisher.serializer(), model, now - 1)
        assertEquals(model, network.getCachedDataModel<MobilePublisher>("kept", MobilePublisher.serializer()))
        assertNull(network.getCachedDataModel<MobilePublisher>("expired", MobilePublisher.serializer()))
        assertTrue(network.removeDataFromCache("kept"))
        assertFalse(network.removeDataFromCache("kept"))
        assertNull(network.getCachedDataModel<MobilePublisher>("kept", MobilePublisher.serializer()))
    }

    /**
     * send is a suspend call, so it runs off the main thread while awaitOffMain keeps the main
     * looper turning.
     */
    private fun track() = awaitOffMain {
        sdk.component.trackingService().send(TrackingEventWrapper(AdClick("ad-1", 2), EventInfo("AdClick"), AdClick.serializer()))
    }

    /**
     * A successful send returns SuccessWithoutData and makes exactly one POST to /event. With only
     * an event name given, header.pageKey is posted as UNKNOWN.
     */
    @Test fun trackingPostsTheEventBodyAndInfo() {
        assertEquals(ResultWrapper.SuccessWithoutData, track())
        val posted = JSONObject(sdk.backend.received("/event").single().body)
        assertEquals("ad-1", posted.getJSONObject("eventBody").getString("adId"))
        assertEquals(2, posted.getJSONObject("eventBody").getInt("position"))
        assertEquals("AdClick", posted.getJSONObject("eventInfo").getString("eventName"))
        assertEquals("UNKNOWN", posted.getJSONObject("eventInfo").getJSONObject("header").getString("pageKey"))
    }

    @Test fun refusedTrackingPostIsAFailureWithItsStatusCode() {
        // With refuseWith set, the backend answers with that status, and the result is a Failure
        // naming the code.
        sdk.backend.refuseWith = 503
        val result = track() as ResultWrapper.Failure
        assertEquals("HTTP Status Code: 503", result.additionalInfo)
    }
}
