/*
 * Routes WorkManager worker creation to inner factories registered at runtime, keyed by worker
 * class name. When no registered factory builds the requested worker, the request is recorded in a
 * pending map and null is returned. Calling initialize on a factory registers it for the given
 * workers and reschedules each one that had a pending request, so a later creation attempt can
 * succeed. Both maps are concurrent, and the helpers that change them are synchronized on this
 * object.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.ConcurrentHashMap

/**
 * WorkerFactory for building WorkManager Workers
 */
object LiWorkerFactory : CoroutineWorkerFactory() {

    /**
     * Holds pending requests by worker class name; a later request for the same class replaces the
     * earlier one.
     */
    private val workerClassToWorkRequestMap = ConcurrentHashMap<String, WorkRequestInfo>()
    private val workerClassToFactoryMap = ConcurrentHashMap<String, CoroutineWorkerFactory>()

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        return createCoroutineWorker(appContext, workerClassName, workerParameters)
    }

    override fun createCoroutineWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): CoroutineWorker? {
        val innerWorkerFactory = workerClassToFactoryMap[workerClassName]
        var worker: CoroutineWorker? =
            innerWorkerFactory?.createCoroutineWorker(appContext, workerClassName, workerParameters)
        // A successful build clears any pending request, so a later initialize will not reschedule
        // that worker again.
        if (worker != null) {
            removeWorkFromQueue(workerClassName)
        }

        if (worker == null) {
            // no factory could build the worker yet; keep the request until one is registered
            addWorkToQueue(appContext, workerClassName, workerParameters)
        }
        Log.i("LiWorkerFactory", "createWorker($workerClassName) returning > " + worker)
        return worker
    }

    @Synchronized
    private fun addWorkToQueue(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ) {
        workerClassToWorkRequestMap[workerClassName] =
            WorkRequestInfo(appContext, workerClassName, workerParameters)
    }

    @Synchronized
    private fun removeWorkFromQueue(workerClassName: String): WorkRequestInfo? {
        return workerClassToWorkRequestMap.remove(workerClassName)
    }

    @Synchronized
    fun CoroutineWorkerFactory.initialize(vararg moduleWorkers: CustomizedWorker<*>) {
        // Register the factory for each worker and reschedule work that was queued for it
        for (aWorker in moduleWorkers) {
            // The key is the implementing class name, so it must equal the workerClassName
            // WorkManager passes to createCoroutineWorker.
            val workerClassName = aWorker.javaClass.name
            workerClassToFactoryMap[workerClassName] = this@initialize
            // Only workers with a recorded pending request are rescheduled, and they use the
            // default no-op completion callback.
            removeWorkFromQueue(workerClassName)?.let {
                aWorker.scheduleWork()
            }
        }
    }

    /**
     * Cancels the work of each given worker; factory registrations and pending requests stay
     * unchanged.
     */
    @Synchronized
    fun CoroutineWorkerFactory.shutdown(vararg customizedWorkers: CustomizedWorker<*>) {
        for (worker in customizedWorkers) {
            worker.cancelWork()
        }
    }

    private data class WorkRequestInfo(
        val appContext: Context,
        val workerClassName: String,
        val workerParameters: WorkerParameters
    )
}
