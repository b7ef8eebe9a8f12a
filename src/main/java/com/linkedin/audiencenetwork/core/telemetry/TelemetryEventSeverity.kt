package com.linkedin.audiencenetwork.core.telemetry

/**
 * Severity for the TelemetryEvent
 */
enum class TelemetryEventSeverity {
    /**
     * Info severity
     */
    INFO,

    /**
     * Warning severity
     */
    WARNING,

    /**
     * Critical severity
     */
    CRITICAL,
}
