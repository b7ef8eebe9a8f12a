package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Decides which uncaught throwables come from the SDK and reports them.
 */
interface LiUncaughtExceptionHandler {
    fun shouldHandle(thread: Thread, exception: Throwable): Boolean

    fun reportNonFatalAndThrowInDebug(
        classTag: String,
        msg: (() -> String?)? = null,
        throwable: Throwable? = null,
    )
}
