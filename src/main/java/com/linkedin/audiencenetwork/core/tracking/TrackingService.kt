/*
 * Declares a suspending send of a wrapped tracking event whose outcome comes back as a
 * ResultWrapper.
 */
package com.linkedin.audiencenetwork.core.tracking

import com.linkedin.audiencenetwork.core.data.ResultWrapper

interface TrackingService {

    /**
     * Sends the wrapped tracking event.
     */
    suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>): ResultWrapper<Any?>
}
