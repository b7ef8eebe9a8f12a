package com.linkedin.audiencenetwork.core

/**
 * The core service that the other SDK modules build on.
 */
interface CoreService : Service {
    /**
     * The bidder token describing this client, or null when it could not be made.
     */
    suspend fun fetchBidderToken(): String?

    /**
     * Runs callback whenever the app's UI is hidden.
     */
    fun addAppComponentCallback(callback: () -> Unit)
}
