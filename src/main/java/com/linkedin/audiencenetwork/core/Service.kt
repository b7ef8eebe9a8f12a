package com.linkedin.audiencenetwork.core

/**
 * A part of the SDK that is started, queried and stopped as a whole.
 */
interface Service {
    /**
     * Starts the service; complete receives whether it is initialized.
     */
    fun initialize(complete: (Boolean) -> Unit)

    fun isInitialized(): Boolean

    fun shutdown()
}
