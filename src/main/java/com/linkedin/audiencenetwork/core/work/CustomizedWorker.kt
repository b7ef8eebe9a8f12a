package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Interface to allow clients to provide their own workers, created and scheduled through
 * [LiWorkerFactory].
 */
interface CustomizedWorker<T> {
    fun create(appContext: Context, workerParams: WorkerParameters): CoroutineWorker
    /**
     * complete defaults to a no-op; LiWorkerFactory.initialize calls scheduleWork without a
     * callback.
     */
    fun scheduleWork(
        complete: ((Result<T?>) -> Unit) = {}
    )
    fun cancelWork()
}
