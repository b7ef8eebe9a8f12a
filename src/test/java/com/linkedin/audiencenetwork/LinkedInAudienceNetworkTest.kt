/*
 * Tests the SDK's public initialize and shutdown calls under Robolectric, with every route pointed
 * at a StandInBackend that records the requests it receives. Most tests build SdkUnderTest, which
 * initializes the SDK and waits for the completion callback, then run the main looper until
 * background work appears as recorded requests or stored state. Closing SdkUnderTest shuts the SDK
 * down and clears Routes.SERVER_BASE_URL. That URL is shared static state, so a test that sets it
 * by hand must also reset it.
 */
package com.linkedin.audiencenetwork

import android.os.Looper
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInBackend

@RunWith(RobolectricTestRunner::class)
class LinkedInAudienceNetworkTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun initializeFetchesTheAccessTokenAndMakesTheBidderToken() = SdkUnderTest(app).use { sdk ->
        assertTrue(sdk.initialized)
        assertTrue(LinkedInAudienceNetwork.isInitialized)
        assertEquals("0.0.6", LinkedInAudienceNetwork.version)
        val token = sdk.awaitAccessToken()
        // The backend handed out exactly one token, and it is the one the SDK now holds, so
        // initialize fetched a single token.
        assertEquals(listOf(token), sdk.backend.issuedTokens)
        // The token request carries the apiKey as clientSecret and the appVersion that
        // SdkUnderTest passes to initialize.
        val tokenRequest = JSONObject(sdk.backend.received("/lanSdkAccessTokens").single().body)
        assertEquals("api-key", tokenRequest.getString("clientSecret"))
        assertEquals("1.2.3", tokenRequest.getJSONObject("lanSdkClient").getJSONObject("publisher")
            .getJSONObject("mobilePublisher").getString("appVersion"))
        // The fetched token is also stored in the network service's cache under
        // ACCESS_TOKEN_CACHE_KEY.
        val cached = sdk.component.networkService().getCachedDataModel<AccessToken>(AccessToken.ACCESS_TOKEN_CACHE_KEY, AccessToken.serializer())
        assertEquals(token, cached!!.token)

        // The bidder token is Base64-encoded JSON describing the client, with the app's package
        // name as bundleId and ANDROID as osName.
        val client = JSONObject(String(Base64.decode(LinkedInAudienceNetwork.bidderToken, Base64.DEFAULT)))
        assertEquals(app.packageName, client.getJSONObject("publisher").getJSONObject("mobilePublisher").getString("bundleId"))
        assertEquals("ANDROID", client.getJSONObject("device").getString("osName"))

        // A second initialize with a different version and key, made while the SDK is already
        // initialized, still completes on the main thread. It keeps the same component and sends
        // no second token request.
        var onMainThread = false
        assertTrue(awaitCompletion { done ->
            LinkedInAudienceNetwork.initialize(app, "9.9", "other-key") { onMainThread = Looper.myLooper() == Looper.getMainLooper(); done(it) }
        })
        assertTrue(onMainThread)
        assertSame(sdk.component, CoreServiceProvider.getComponent())
        assertEquals(1, sdk.backend.received("/lanSdkAccessTokens").size)
    }

    /**
     * A value written before shutdown can no longer be read through the same store reference
     * afterwards, and both the component and the core service report that they are gone.
     */
    @Test fun shutdownStopsTheServicesAndClearsTheStore() = SdkUnderTest(app).use { sdk ->
        val store = sdk.component.keyValueStore()
        runBlocking { store.put("kept", "value") }
        assertTrue(awaitCompletion { LinkedInAudienceNetwork.shutdown(app, it) })
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertFalse(sdk.component.coreService().isInitialized())
        assertNull(CoreServiceProvider.getComponent())
        assertNull(runBlocking { store.getString("kept") })
    }

    /**
     * With an empty apiKey, initialize still reports success. The failed token fetch shows up only
     * as an ACCESS_TOKEN_FETCH_FAILED telemetry event.
     */
    @Test fun refusedAccessTokenIsReportedAndNotCached() = SdkUnderTest(app, apiKey = "").use { sdk ->
        assertTrue(sdk.initialized)
        val telemetry = sdk.component.telemetryService()
        // Each pass forces a send, because the failure event may not have been queued yet when an
        // earlier flush ran.
        idleUntil {
            telemetry.forceSendEvents()
            sdk.backend.received("/lanSdkTelemetryEvents").any { "ACCESS_TOKEN_FETCH_FAILED" in it.body }
        }
        assertTrue(sdk.backend.issuedTokens.isEmpty())
        assertNull(sdk.component.authenticationService().getAccessToken())
    }

    /**
     * Once a normal token exists, the base URL is switched to a local server that answers every
     * path with 200 and the two-byte body "{}". A fetch against it returns null because the body
     * holds no token.
     */
    @Test fun aTokenResponseWithoutATokenFailsTheFetch() = SdkUnderTest(app).use { sdk ->
        sdk.awaitAccessToken()
        // Port 0 lets the OS pick any free loopback port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("{}".toByteArray()) } }
        server.start()
        com.linkedin.audiencenetwork.core.internal.networking.Routes.SERVER_BASE_URL = "http://127.0.0.1:${server.address.port}"
        // The fetch runs off the main thread through awaitOffMain while the main looper keeps
        // turning.
        assertNull(awaitOffMain { sdk.component.authenticationService().fetchAccessToken() })
        server.stop(0)
    }

    /**
     * Shutting down an SDK that was never initialized still completes with true and sends nothing
     * to the token route.
     */
    @Test fun shutdownBeforeInitializeFetchesNoToken() = StandInBackend().use { backend ->
        com.linkedin.audiencenetwork.core.internal.networking.Routes.SERVER_BASE_URL = backend.baseUrl
        assertNull(CoreServiceProvider.getService())
        assertTrue(awaitCompletion { LinkedInAudienceNetwork.shutdown(app, it) })
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertTrue(backend.received("/lanSdkAccessTokens").isEmpty())
        // There is no SdkUnderTest here to close, so the shared base URL has to be cleared by
        // hand.
        com.linkedin.audiencenetwork.core.internal.networking.Routes.SERVER_BASE_URL = null
    }
}
