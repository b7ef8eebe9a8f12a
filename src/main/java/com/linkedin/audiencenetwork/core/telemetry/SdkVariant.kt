package com.linkedin.audiencenetwork.core.telemetry

/**
 * Type of variant that the SDK is: first party, third party, or custom.
 */
enum class SdkVariant {
    /**
     * SDKs built for the first party solution.
     */
    LINKEDIN_FIRST_PARTY,

    /**
     * SDKs built for the third party solution.
     */
    THIRD_PARTY,

    /**
     * Custom variant of the SDK
     */
    CUSTOM,
}
