package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import dagger.Lazy
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Runs the worker created by [LiWorkerFactory] for the unique work name passed in its input
 * data. See [LiWorkerFactory.createWorker] for more details
 */
class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * A missing class name becomes an empty string instead of null. An unknown name is expected to
     * make the factory return null, which ends in Result.failure().
     */
    private val workerClassName = workerParams.inputData.getString(ARGUMENT_CLASS_NAME) ?: ""

    /**
     * The delegate's doWork runs on Dispatchers.Default. A null delegate returns failure rather
     * than retry, so WorkManager does not run this attempt again.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        LiWorkerFactory.createCoroutineWorker(appContext, workerClassName, workerParams)?.doWork()
            ?: Result.failure()
    }

    companion object {
        /**
         * The scheduling functions write the unique work name under this key, and the worker
         * instance reads it back to choose the delegate.
         */
        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        /**
         * Schedules a [LinkedInAudienceNetworkWorker] to run work given [T] worker class
         * Use [LinkedInAudienceNetworkWorker] for work requests, so that it helps poll [T] Workers
         *
         * @workRequest Request building for work, LinkedInAudienceNetworkWorker
         * should be used such that its polled when returning a Worker
         *
         * @dataBuilder Optional Data.Builder to input to the worker, ARGUMENT_CLASS_NAME
         * would be automatically provided via the builder.
         *
         * @return A flow of [WorkInfo] for the requested work. The flow is null if the work
         * scheduled does not match the intended worker.
         *
         * @throws RuntimeException in debug if the work request is not for
         * [LinkedInAudienceNetworkWorker].
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Lazy<*>.scheduleWork(
            workRequest: PeriodicWorkRequest.Builder,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo?>? {
            // The fully qualified class name of T, for example "com.example.SyncWorker", serves as
            // the unique work name, the tag and the input argument. This means only one unique
            // work chain exists per worker class.
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug(
                tag = "LinkedIn...Worker",
                message = {
                    "Scheduling periodic work $uniqueWorkName with request $workRequest and policy $workPolicy"
                }
            )

            (get() as WorkManager?)?.let { workManager ->
                val workRequestWithTag = workRequest
                    .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build()
                // The PeriodicWorkRequest is intended for LinkedInAudienceNetworkWorker so that the
                // host apps do not directly use LinkedInAudienceNetworkWorker and only use the
                // extension function. The manual check is necessary, as
                // the method <T : CustomizedWorker> forces to cast the Workers as T without
                // compile-time support.
                if (LinkedInAudienceNetworkWorker::class.java.name !=
                    workRequestWithTag.workSpec.workerClassName
                ) {
                    // This returns before enqueueing, so a request built for another worker class
                    // is never scheduled. Callers get null in this case, just as when WorkManager
                    // is unavailable.
                    exceptionHandler.reportNonFatalAndThrowInDebug(
                        tag = "LinkedIn...Worker",
                        message = {
                            "Work request $workRequest for $uniqueWorkName is not for LinkedInAudienceNetworkWorker"
                        }
                    )
                    return null
                }
                logger.debug(
                    tag = "LinkedIn...Worker",
                    message = { "Enqueuing periodic work $uniqueWorkName" }
                )
                // The policy decides what happens to work already enqueued under the same class
                // name.
                workManager.enqueueUniquePeriodicWork(
                    uniqueWorkName,
                    workPolicy,
                    workRequestWithTag
                )
                // The flow follows the id of the request built here, not whatever else runs under
                // the unique name.
                return workManager.getWorkInfoByIdFlow(workRequestWithTag.id)
            }

            // This is reached only when the lazy provider yields no WorkManager.
            logger.warn(
                tag = "LinkedIn...Worker",
                message = { "WorkManager unavailable, cannot schedule periodic work $uniqueWorkName" }
            )
            return null
        }

        /**
         * Schedules a [LinkedInAudienceNetworkWorker] to run work given [T] worker class
         * Use [LinkedInAudienceNetworkWorker] for work requests, so that it helps poll
         * the [T] worker class
         *
         * @workRequest Request building for work, LinkedInAudienceNetworkWorker
         * should be used such that its polled when returning a Worker
         *
         * @dataBuilder Optional Data.Builder to input to the worker, ARGUMENT_CLASS_NAME
         * would be automatically provided via the builder.
         *
         * @return A flow of [WorkInfo] for the requested work. The flow is null if the work
         * scheduled does not match the intended worker.
         *
         * @throws RuntimeException in debug if the work request is not for
         * [LinkedInAudienceNetworkWorker].
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Lazy<*>.scheduleWork(
            workRequest: OneTimeWorkRequest.Builder,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo?>? {
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug(
                tag = "LinkedIn...Worker",
                message = {
                    "Scheduling one time work $uniqueWorkName with request $workRequest and policy $workPolicy"
                }
            )

            (get() as WorkManager?)?.let { workManager ->
                val workRequestWithTag = workRequest
                    .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build()
                // The OneTimeWorkRequest is intended for LinkedInAudienceNetworkWorker so that the
                // host apps do not directly use LinkedInAudienceNetworkWorker and only use the
                // extension function. The manual check is necessary, as
                // the method <T : CustomizedWorker> forces to cast the Workers as T without
                // compile-time support.
                if (LinkedInAudienceNetworkWorker::class.java.name !=
                    workRequestWithTag.workSpec.workerClassName
                ) {
                    // This returns before enqueueing, so a request built for another worker class
                    // is never scheduled.
                    exceptionHandler.reportNonFatalAndThrowInDebug(
                        tag = "LinkedIn...Worker",
                        message = {
                            "Work request $workRequest for $uniqueWorkName is not for LinkedInAudienceNetworkWorker"
                        }
                    )
                    return null
                }
                logger.debug(
                    tag = "LinkedIn...Worker",
                    message = { "Enqueuing one time work $uniqueWorkName" }
                )
                // The unique name is the same one used for periodic scheduling, so cancelWork for
                // T reaches either kind.
                workManager.enqueueUniqueWork(
                    uniqueWorkName,
                    workPolicy,
                    workRequestWithTag
                )
                return workManager.getWorkInfoByIdFlow(workRequestWithTag.id)
            }

            logger.warn(
                tag = "LinkedIn...Worker",
                message = { "WorkManager unavailable, cannot schedule one time work $uniqueWorkName" }
            )
            return null
        }

        /**
         * Similar to [scheduleWork] but cancels the worker instead.
         */
        inline fun <reified T : CustomizedWorker<*>> Lazy<*>.cancelWork(
            logger: Logger
        ) {
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug(
                tag = "LinkedIn...Worker",
                message = { "Cancelling work $uniqueWorkName" }
            )

            (get() as WorkManager?)?.let { workManager ->
                try {
                    // Failures are logged and not rethrown, so cancelling never propagates an
                    // exception to the caller.
                    checkNotNull(workManager.cancelUniqueWork(uniqueWorkName))
                } catch (exception: Exception) {
                    logger.error(
                        tag = "LinkedIn...Worker",
                        throwable = exception
                    )
                }
                // This returns early so the unavailable warning is logged only when there is no
                // WorkManager.
                return
            }

            logger.warn(
                tag = "LinkedIn...Worker",
                message = { "WorkManager unavailable, cannot cancel work $uniqueWorkName" }
            )
        }

        /**
         * A caller-supplied builder is reused, and any value it holds under ARGUMENT_CLASS_NAME is
         * overwritten with the unique work name. All other keys pass through to the delegate
         * unchanged.
         */
        @VisibleForTesting
        fun getInputDataFor(
            uniqueWorkerName: String,
            dataBuilder: Data.Builder?
        ): Data = (dataBuilder ?: Data.Builder())
            .putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)
            .build()

        /**
         * Scheduling and cancelling must derive the name the same way, or cancelWork would miss
         * scheduled work.
         */
        @VisibleForTesting
        fun getUniqueWorkName(worker: KClass<*>): String = worker.java.name
    }
}
