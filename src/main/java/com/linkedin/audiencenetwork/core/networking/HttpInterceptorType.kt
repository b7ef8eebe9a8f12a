package com.linkedin.audiencenetwork.core.networking

import javax.inject.Qualifier

/** Tells the kinds of [HttpInterceptor] apart. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class HttpInterceptorType(val value: String)
