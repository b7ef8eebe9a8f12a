/*
 * Supplies timestamps as milliseconds since the Unix epoch, so they move whenever the device clock
 * is changed.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.Clock
import javax.inject.Inject

/**
 * [Clock] reading the system's wall-clock time.
 */
class ClockImpl @Inject constructor() : Clock {
    override fun getCurrentTimestamp(): Clock.Timestamp = Clock.Timestamp(System.currentTimeMillis())
}
