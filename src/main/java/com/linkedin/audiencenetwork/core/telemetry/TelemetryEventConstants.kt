package com.linkedin.audiencenetwork.core.telemetry

/**
 * TelemetryEventConstants is an object which holds global constants used across TelemetryEvent instances.
 */
object TelemetryEventConstants {
    /**
     * Read as TelemetryEvent defaults at construction; later changes affect only events created
     * afterwards.
     */
    var sdkBuildType: SdkBuildType = SdkBuildType.PRODUCTION
    var sdkVariant: SdkVariant = SdkVariant.THIRD_PARTY
}
