/*
 * An example app: it starts the stand-in backend, points the SDK at it, initializes the SDK, uses its
 * key-value store, telemetry and tracking, shows the peer consent dialog and taps agree, and shuts the SDK
 * down, printing each result as it comes. Robolectric is its Android host; README.md has the command.
 */
package example

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.android.eapx.CustomConsentSettings
import com.android.eapx.PeerConsentDialog
import com.android.eapx.R
import com.android.eapx.pd
import com.linkedin.audiencenetwork.LinkedInAudienceNetwork
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInBackend

/** The app's own tracking event. */
@Serializable
data class ArticleRead(val articleId: String, val seconds: Int) : TrackingEvent

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /** Keeps the app's main thread running until [done]. */
    private fun runMainLoopUntil(done: () -> Boolean) {
        // A 30-second cap: if the condition never comes true, the loop returns anyway and the next
        // step runs on whatever state exists, e.g. printing a null result, instead of hanging the
        // test.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            // Robolectric's main looper does not run by itself; idle() runs the tasks posted to it
            // so far, which is how callbacks and fragment work that land on the main thread get to
            // run.
            shadowOf(Looper.getMainLooper()).idle()
            // Pauses between polls so that work on other threads, such as the IO coroutine below,
            // can progress and post more tasks.
            Thread.sleep(10)
        }
    }

    /**
     * GlobalScope.launch is marked as a delicate API, so it needs this opt-in.
     */
    @OptIn(DelicateCoroutinesApi::class)
    @Test fun run() = StandInBackend().use { backend ->
        val app = RuntimeEnvironment.getApplication()
        // Set before initialize so the base URL is already in place when the SDK starts;
        // backend.received later shows which requests reached this backend.
        System.setProperty("lanSdk.serverBaseUrl", backend.baseUrl)
        println("stand-in backend at ${backend.baseUrl}")

        // Null means the callback has not run yet; the wait below checks for non-null, so a false
        // result ends the wait too.
        var initialized: Boolean? = null
        LinkedInAudienceNetwork.initialize(app, "1.0.0", "example-api-key") { initialized = it }
        runMainLoopUntil { initialized != null }
        println("initialized: $initialized, SDK version ${LinkedInAudienceNetwork.version}")
        println("bidder token: ${LinkedInAudienceNetwork.bidderToken}")

        // Throws NullPointerException here if getComponent returns null, so none of the steps
        // below runs without a component.
        val component = CoreServiceProvider.getComponent()!!
        // Set as the coroutine's last step, so when the wait sees true every print inside it has
        // already run.
        var stepsDone = false
        // Dispatchers.IO keeps the store, telemetry and tracking calls off the main thread, which
        // runMainLoopUntil keeps pumping in the meantime.
        GlobalScope.launch(Dispatchers.IO) {
            val store = component.keyValueStore()
            println("key-value store put: ${store.put("favouriteTopic", "science")}")
            println("key-value store get: ${store.getString("favouriteTopic")}")
            // forceSend = true is passed because the wait below needs a telemetry post to reach
            // the backend's /lanSdkTelemetryEvents path.
            component.telemetryService().reportEvent(
                TelemetryEvent(TelemetryEventType.BIDDER_TOKEN_READ_BY_INTEGRATOR, TelemetryEventSeverity.INFO, System.currentTimeMillis(), "example"),
                forceSend = true
            )
            // The wrapper carries ArticleRead's generated serializer, made by @Serializable, so
            // the service can encode a type it was not built with.
            val tracked = component.trackingService().send(
                TrackingEventWrapper(ArticleRead("article-42", 95), EventInfo("ArticleRead"), ArticleRead.serializer())
            )
            println("tracking event sent: $tracked")
            stepsDone = true
        }
        // Waits on both conditions because the telemetry post can reach the backend after the
        // coroutine has finished.
        runMainLoopUntil { stepsDone && backend.received("/lanSdkTelemetryEvents").isNotEmpty() }
        println("telemetry posts received by the backend: ${backend.received("/lanSdkTelemetryEvents").size}")

        // These fields are static and shared by every consent dialog; pd.init copies m_app_name
        // into the view as it is built, so they are set before show.
        pd.m_app_name = "Example News"
        pd.m_benefit_text = "See ads about the topics you read."
        pd.m_agree_btn_text = "Agree"
        pd.m_disagree_btn_text = "Not now"
        // setup drives the activity through its start-up so its fragment manager can show a
        // dialog.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = PeerConsentDialog.newInstance(CustomConsentSettings())
        @Suppress("DEPRECATION")
        dialog.show(activity.fragmentManager, "consent")
        // The view exists only after onCreateView has run on the main looper, so the button can't
        // be looked up earlier.
        runMainLoopUntil { dialog.view != null }
        // btn_peer is the button pd.init wires to choose(true), so this click is the agree choice.
        dialog.view!!.findViewById<Button>(R.id.btn_peer)!!.performClick()
        // choose sets m_user_consent before it dismisses the dialog, so a non-null value shows the
        // click went through.
        runMainLoopUntil { pd.m_user_consent != null }
        println("consent choice: ${pd.m_user_consent}")

        var shutDown: Boolean? = null
        LinkedInAudienceNetwork.shutdown(app) { shutDown = it }
        runMainLoopUntil { shutDown != null }
        // isInitialized is read after the shutdown callback, so it shows the state shutdown left
        // behind.
        println("shut down: $shutDown, initialized: ${LinkedInAudienceNetwork.isInitialized}")
    }
}
