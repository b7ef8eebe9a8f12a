/*
 * Reacts to Android memory-trim signals by running the supplied callback in a coroutine on the
 * injected default context, but only when the app's UI becomes hidden. All other trim levels,
 * configuration changes and low-memory notices are ignored.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {

    override fun onTrimMemory(level: Int) {
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                logger.debug(TAG, { "App UI hidden, trimming memory" })
                defaultContextScope.launch {
                    callback()
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {}

    /**
     * The SupervisorJob keeps the scope active when one callback run fails, so later UI-hidden
     * events can still launch.
     */
    private val defaultContextScope = CoroutineScope(SupervisorJob() + defaultCoroutineContext)

    companion object {
        private const val TAG = "AppComponentCallback"
    }
}
