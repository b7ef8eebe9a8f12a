package com.linkedin.audiencenetwork.core.tracking

/**
 * Marks the bodies of tracking events; each is serialized with the serializer its
 * [TrackingEventWrapper] carries.
 */
interface TrackingEvent
