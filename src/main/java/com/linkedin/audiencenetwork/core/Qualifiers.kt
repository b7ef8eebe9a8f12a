package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/** Tells the default, main and IO coroutine contexts apart. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)

/** Tells apart the bindings that each SDK module has of one type. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)

/** Names one of the SDK's configuration values. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)

/** The number of permits of a semaphore. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SemaphorePermits(val value: Int)
