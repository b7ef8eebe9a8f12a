package com.linkedin.audiencenetwork.core.data

/**
 * Marks the SDK's models that can be cached and stored.
 */
interface DataModel
