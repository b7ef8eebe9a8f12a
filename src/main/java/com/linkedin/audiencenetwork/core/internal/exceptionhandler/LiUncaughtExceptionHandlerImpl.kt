package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import android.content.Context
import android.os.Looper
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject

/**
 * Implementation of [LiUncaughtExceptionHandler]
 *
 * It is used to catch all uncaught [Throwable] and if the stacktrace of these [Throwable] belong to the Li Network SDK
 * it will report them as non-fatal instead of letting the application crash, unless they end the main thread. All other
 * [Throwable] are passed on to the previously installed default handler.
 */
class LiUncaughtExceptionHandlerImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") private val handleSdkCrashesGracefully: Boolean,
) : LiUncaughtExceptionHandler {
    /**
     * Installs only when the flag is set, wrapping whatever default handler exists now so non-SDK
     * crashes still reach it. Each construction with the flag set adds another wrapping layer.
     */
    init {
        if (handleSdkCrashesGracefully) {
            Thread.setDefaultUncaughtExceptionHandler(
                UncaughtExceptionHandler(
                    Thread.getDefaultUncaughtExceptionHandler(),
                    this,
                ),
            )
        }
    }

    override fun shouldHandle(
        thread: Thread,
        exception: Throwable,
    ): Boolean {
        // Any frame from an SDK class counts, even when the crash surfaced in app code. Only this
        // throwable's own frames are checked; frames that appear only in its causes are not.
        exception.stackTrace.forEach {
            if (it.className.startsWith("com.linkedin.audiencenetwork")) {
                return true
            }
        }
        return false
    }

    override fun reportNonFatalAndThrowInDebug(
        classTag: String,
        msg: (() -> String?)?,
        throwable: Throwable?,
    ) {
        // The message lambda always runs here; no level check happens first.
        val msgStr = msg?.invoke()
        val assertionError =
            when {
                msgStr != null && throwable != null -> {
                    AssertionError(msgStr, throwable)
                }
                msgStr != null -> {
                    AssertionError(msgStr)
                }
                throwable != null -> {
                    AssertionError(throwable)
                }
                else -> {
                    AssertionError()
                }
            }
        logger.error(
            classTag,
            { "If you are seeing this exception, it indicates the SDK caught a \"AssertionError\" that should be reported" },
            assertionError,
        )
    }

    private class UncaughtExceptionHandler(
        private val encapsulatedUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?,
        private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(
            thread: Thread,
            exception: Throwable,
        ) {
            // SDK crashes off the main thread are only logged and never forwarded, so the app is
            // not taken down. The crashing thread still ends. On the main thread, whose loop has
            // ended, they are forwarded like any other crash, as the app cannot go on without it.
            if (thread !== Looper.getMainLooper().thread && liUncaughtExceptionHandler.shouldHandle(thread, exception)) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    "LiUncaughtExceptionHandlerImpl",
                    throwable = exception,
                )
            } else {
                // With no earlier default handler, non-SDK throwables stop here and nothing else
                // sees them.
                encapsulatedUncaughtExceptionHandler?.let {
                    it.uncaughtException(thread, exception)
                }
            }
        }
    }
}
