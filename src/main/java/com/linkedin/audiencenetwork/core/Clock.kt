package com.linkedin.audiencenetwork.core

/**
 * Source of the current time, so that it can be replaced where time matters.
 */
interface Clock {
    fun getCurrentTimestamp(): Timestamp

    class Timestamp(private val millis: Long) {
        fun getTimestampInMillis(): Long = millis
    }
}
