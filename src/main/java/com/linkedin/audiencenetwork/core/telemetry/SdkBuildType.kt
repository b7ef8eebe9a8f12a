package com.linkedin.audiencenetwork.core.telemetry

/**
 * Type of build used by the SDK: Development or Production.
 */
enum class SdkBuildType {
    /**
     * Development build of the SDK.
     */
    DEVELOPMENT,

    /**
     * Production build of the SDK. Used by default.
     */
    PRODUCTION,
}
