/*
 * A JobService that runs a full repository sync on an IO coroutine whenever the system starts the
 * job, and tells the system when that work ends. Its companion registers the job as a periodic
 * task that needs any network. A scheduled job is left in place, not replaced.
 */
package com.example.notifications

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import com.example.WorkChatAppGraph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WorkChatSyncJobService : JobService() {

    private var activeSyncJob: Job? = null
    private val jobScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        val repository = WorkChatAppGraph.getRepository(applicationContext)

        // Returning false tells the system there is no work in progress, so the job is treated as
        // done at once.
        if (!repository.isSupabaseConfigured()) {
            return false
        }

        activeSyncJob = jobScope.launch {
            // Failures are swallowed so jobFinished is still reached. Passing false there asks for
            // no retry.
            runCatching { repository.initializeAndSync(true) }
            jobFinished(params, false)
        }
        // True means work continues in the background until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Cancels the running sync; returning true asks the system to reschedule the stopped job.
        activeSyncJob?.cancel()
        return true
    }

    override fun onDestroy() {
        jobScope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 4401

        fun schedulePeriodic(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return

            // A pending job with this id keeps its existing schedule.
            if (scheduler.getPendingJob(JOB_ID) != null) {
                return
            }

            val component = ComponentName(context, WorkChatSyncJobService::class.java)
            val jobInfo = JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15L * 60L * 1000L)
                .build()

            runCatching {
                scheduler.schedule(jobInfo)
            }
        }
    }
}
