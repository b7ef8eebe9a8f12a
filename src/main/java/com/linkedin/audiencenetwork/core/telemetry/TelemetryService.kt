package com.linkedin.audiencenetwork.core.telemetry

/**
 * Collects [TelemetryEvent]s and sends them to the backend in batches.
 */
interface TelemetryService {
    fun reportEvent(event: TelemetryEvent, forceSend: Boolean = false)

    fun forceSendEvents()

    fun shutdown()
}
