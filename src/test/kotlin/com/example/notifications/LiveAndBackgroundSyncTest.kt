package com.example.notifications

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.example.BackendStandInRule
import com.example.BackendStandInRule.Companion.WOHCHAT_PASSCODE
import com.example.WorkChatAppGraph
import com.example.data.local.WorkChatDatabase
import com.example.data.remote.SupabaseRestClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class LiveAndBackgroundSyncTest {
    @get:Rule val backend = BackendStandInRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so the app graph and the database are looked up on each use rather than once when
     * the test instance is built.
     */
    private val repository get() = WorkChatAppGraph.getRepository(context)
    private val dao get() = WorkChatDatabase.getInstance(context).workChatDao()
    private val remote = SupabaseRestClient()
    /**
     * Shadow of the system notification manager; the tests find alerts in it by the id the app
     * gives each post's alert.
     */
    private val notificationManager get() = shadowOf(context.getSystemService(NotificationManager::class.java)!!)

    /** Polls until [condition] holds; realtime and service work runs on background threads. */
    private fun eventually(condition: () -> Boolean) {
        // A ten-second budget checked every 100 ms gives about 100 polls before check fails the
        // test with its message.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
            Thread.sleep(100)
        }
    }

    /** Publishes until the live connection delivers one post (the socket joins asynchronously). */
    private fun publishUntilDelivered(): String {
        // Each round publishes a fresh post, so a post the socket missed before it joined is
        // simply replaced. Twenty rounds of at least 500 ms each give at least ten seconds.
        repeat(20) { attempt ->
            val post = runBlocking { remote.channelPublishPost("wohchat", WOHCHAT_PASSCODE, "Live $attempt").getOrThrow() }
            Thread.sleep(500)
            // Only this round's post counts; an earlier post that arrives late does not end the
            // loop.
            if (runBlocking { dao.getPostIdsForChannel("wohchat") }.contains(post.id)) return post.id
        }
        error("no post arrived through the live connection")
    }

    @Test fun liveServiceStoresAlertsDeletesReconnectsAndStopsWhenAlertsGoOff() {
        runBlocking { repository.initializeAndSync() }
        val service = Robolectric.buildService(WorkChatLiveSyncService::class.java).create().startCommand(0, 1).get()

        val postId = publishUntilDelivered()
        eventually { notificationManager.getNotification(postId.hashCode()) != null }
        runBlocking { remote.channelDeletePost("wohchat", WOHCHAT_PASSCODE, postId).getOrThrow() }
        // Deleting the post on the backend must withdraw its alert, and the next line checks that
        // the local row is gone too.
        eventually { notificationManager.getNotification(postId.hashCode()) == null }
        assertTrue(runBlocking { postId !in dao.getPostIdsForChannel("wohchat") })

        backend.stop()
        backend.start()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork ?: return@forEach) }
        publishUntilDelivered()

        runBlocking { repository.setNotificationsEnabled(false) }
        // Turning alerts off through the repository must make the service stop itself.
        eventually { shadowOf(service).isStoppedBySelf }
    }

    @Test fun periodicJobRunsTheSyncWithAlerts() {
        WorkChatSyncJobService.schedulePeriodic(context)
        val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        // 15 × 60 × 1000 = 900,000 ms, a fifteen-minute period.
        assertEquals(15L * 60L * 1000L, job.intervalMillis)

        runBlocking { repository.initializeAndSync() }
        // A fresh stand-in drops the live connection, so only the job's sync can bring the post.
        backend.stop()
        backend.start()
        val post = runBlocking {
            remote.channelPublishPost("wohchat", WOHCHAT_PASSCODE, "Background news").getOrThrow()
        }
        val service = Robolectric.setupService(WorkChatSyncJobService::class.java)
        // True from onStartJob means the work goes on in the background, so the test then waits
        // for the job to be marked finished.
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        eventually { shadowOf(service).isJobFinished }
        assertEquals("WohChat", shadowOf(notificationManager.getNotification(post.id.hashCode())).contentTitle)
    }
}
