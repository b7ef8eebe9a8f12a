package com.linkedin.audiencenetwork.core.internal.logging

import android.content.Context
import android.util.Log
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Utility class for wrapping logs that can be written to the android logcat
 */
internal class LogcatLogger(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @SdkProperty("LAN_SDK_PREFIX_TAG") internal val prefixTag: String,
    internal val moduleTag: String,
    override val logcatLoggingLevel: LogcatLoggingLevel,
) : Logger {
    /**
     * Method to print messages in debug mode for logcat
     *
     * @param msg: the message that should be printed to logs, lambda is used to lazily evaluate whether or not the message should really be created
     * @param throwable: an optional [Throwable] that can be appended to the log message
     */
    override fun debug(
        classTag: String,
        msg: (() -> String?)?,
        throwable: Throwable?,
    ) {
        logMessage(
            LogcatLoggingLevel.DEBUG,
            classTag,
            msg,
            throwable,
        )
    }

    /**
     * Method to print messages in info mode for logcat
     *
     * @param msg: the message that should be printed to logs, lambda is used to lazily evaluate whether or not the message should really be created
     * @param throwable: an optional [Throwable] that can be appended to the log message
     */
    override fun info(
        classTag: String,
        msg: (() -> String?)?,
        throwable: Throwable?,
    ) {
        logMessage(
            LogcatLoggingLevel.INFO,
            classTag,
            msg,
            throwable,
        )
    }

    /**
     * Method to print messages in warn mode for logcat
     *
     * @param msg: the message that should be printed to logs, lambda is used to lazily evaluate whether or not the message should really be created
     * @param throwable: an optional [Throwable] that can be appended to the log message
     */
    override fun warn(
        classTag: String,
        msg: (() -> String?)?,
        throwable: Throwable?,
    ) {
        logMessage(
            LogcatLoggingLevel.WARN,
            classTag,
            msg,
            throwable,
        )
    }

    /**
     * Method to print messages in error mode for logcat
     *
     * @param msg: the message that should be printed to logs, lambda is used to lazily evaluate whether or not the message should really be created
     * @param throwable: an optional [Throwable] that can be appended to the log message
     */
    override fun error(
        classTag: String,
        msg: (() -> String?)?,
        throwable: Throwable?,
    ) {
        logMessage(
            LogcatLoggingLevel.ERROR,
            classTag,
            msg,
            throwable,
        )
    }

    private fun logMessage(
        logLevel: LogcatLoggingLevel,
        classTag: String,
        msg: (() -> String?)?,
        throwable: Throwable?,
    ) {
        // Filtering happens before the lambda is invoked, so suppressed messages are never built.
        if (!isLoggable(logLevel)) return

        val logLevelPriority =
            when (logLevel) {
                LogcatLoggingLevel.DEBUG -> {
                    Log.DEBUG
                }
                LogcatLoggingLevel.INFO -> {
                    Log.INFO
                }
                LogcatLoggingLevel.WARN -> {
                    Log.WARN
                }
                LogcatLoggingLevel.ERROR -> {
                    Log.ERROR
                }
                // DISABLED is never a print level. This return covers the case where it passes the
                // ordinal check.
                LogcatLoggingLevel.DISABLED -> return
            }

        // Building the message and stack trace runs on the IO context, not the caller's thread.
        // Lines from separate calls may therefore print out of order. Each call makes a fresh
        // scope that is never kept, so nothing can cancel these launches.
        CoroutineScope(ioCoroutineContext).launch {
            // A null lambda or a null result both become "".
            var debugMsg = msg?.invoke() ?: ""

            if (throwable != null) {
                // Gives "msg : <stack trace>", or the stack trace alone when msg is empty.
                if (debugMsg.isNotEmpty()) {
                    debugMsg = debugMsg + " : " + Log.getStackTraceString(throwable)
                } else {
                    debugMsg = Log.getStackTraceString(throwable)
                }
            }

            // Neither a message nor a throwable gave any text; print a marker instead of a blank
            // line.
            if (debugMsg.isEmpty()) {
                debugMsg = "Empty/NULL log message"
            }

            // This is the IO worker thread running the coroutine, not the thread that called the
            // log method.
            val threadInfo = "[" + Thread.currentThread().id + "-" + Thread.currentThread().name + "]"
            // The tag is "<prefixTag>-<moduleTag>", so all classes in one module share it, and
            // classTag goes in the text.
            Log.println(
                logLevelPriority,
                "$prefixTag-$moduleTag",
                "$threadInfo $classTag: $debugMsg",
            )
        }
    }

    /**
     * Returns true if the log level is at or lower than the current logging level, false otherwise.
     */
    private fun isLoggable(logLevel: LogcatLoggingLevel): Boolean {
        // This depends on the declaration order of LogcatLoggingLevel. A message passes when its
        // entry is declared at or before the configured one. Reordering the enum changes what
        // prints.
        return logcatLoggingLevel != LogcatLoggingLevel.DISABLED &&
            logLevel.ordinal <= logcatLoggingLevel.ordinal
    }
}
