/*
 * Exercises the repository from WorkChatAppGraph against a Node server that BackendStandInRule
 * starts fresh for each test. It observes Robolectric's notification manager and the database's
 * DAO directly. A second SupabaseRestClient acts as publisher: tests post through it, run the
 * repository's sync, then check stored posts and channels, posted notifications and follower
 * counts on the server. Restarting the server mid-test cuts the live connection, so new posts
 * reach the app only through initializeAndSync or syncSingleChannel.
 */
package com.example.data.repository

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.BackendStandInRule
import com.example.BackendStandInRule.Companion.ADMIN_PIN
import com.example.BackendStandInRule.Companion.WOHCHAT_PASSCODE
import com.example.WorkChatAppGraph
import com.example.data.local.WorkChatDatabase
import com.example.data.local.WorkChatPreferences
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import com.example.data.remote.SupabaseRestClient
import com.example.notifications.WorkChatNotificationHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The repository as WorkChatAppGraph joins it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoryJobsTest {
    /**
     * The rule resets the singletons before the repository and dao getters first run.
     */
    @get:Rule val backend = BackendStandInRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, not stored values, so each access goes through the graph whose singletons
     * the rule cleared.
     */
    private val repository get() = WorkChatAppGraph.getRepository(context)
    private val dao get() = WorkChatDatabase.getInstance(context).workChatDao()
    /**
     * A separate client used to publish posts and to read the server's app config.
     */
    private val remote = SupabaseRestClient()
    /**
     * Lists the notifications Robolectric records as posted and not yet cancelled.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications

    /** A fresh stand-in drops the live connection, so new posts arrive only through the sync. */
    private fun dropLiveConnection() {
        backend.stop()
        backend.start()
    }

    /**
     * Publishes through the server's RPC with the default channel's passcode and returns the
     * created post, throwing on failure.
     */
    private suspend fun publish(message: String, channelId: String = "wohchat") =
        remote.channelPublishPost(channelId, WOHCHAT_PASSCODE, message).getOrThrow()

    @Test fun startupSyncSeedsFollowsRegistersOnceAndRaisesNoAlerts() = runBlocking {
        publish("First post")
        // The result counts 1 new post, yet no notification appears: the first sync stays silent
        // even when notifying is requested.
        assertEquals(Result.success(1), repository.initializeAndSync(notifyOnNewRemotePosts = true))
        val channel = dao.getAllChannelsSnapshot().single()
        assertEquals("wohchat", channel.id)
        assertTrue(channel.isFollowed)
        // The server counts one follower after the first sync.
        assertEquals(1L, remote.fetchAppConfig().getOrThrow().followerCount)
        assertTrue(notifications.isEmpty())

        repository.initializeAndSync(notifyOnNewRemotePosts = true)
        assertEquals("registered once per install", 1L, remote.fetchAppConfig().getOrThrow().followerCount)
    }

    @Test fun threeNewPostsAlertOneByOneMoreAlertOnceForTheLatest() = runBlocking {
        repository.initializeAndSync()
        // Cuts the live connection so the three posts are not delivered before the sync.
        dropLiveConnection()
        repeat(3) { publish("Update $it") }
        assertEquals(Result.success(3), repository.initializeAndSync(notifyOnNewRemotePosts = true))
        // Three new posts give three separate notifications.
        assertEquals(3, notifications.size)

        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        dropLiveConnection()
        // Four posts this time; last() keeps the newest so its notification can be found.
        val latest = (0..3).map { publish("Later $it") }.last()
        repository.initializeAndSync(notifyOnNewRemotePosts = true)
        // More than three new posts collapse into a single alert, posted under the hashCode of the
        // latest post's id.
        assertEquals(1, notifications.size)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)!!).getNotification(latest.id.hashCode()) != null)
    }

    @Test fun mutedOrDisabledAlertsStaySilentButPostsAreStored() = runBlocking {
        repository.initializeAndSync()
        // The first quiet post arrives while the channel is muted and the second while
        // notifications are off; both syncs must store the post and alert nothing.
        repository.setChannelMuted("wohchat", true)
        publish("Quiet one")
        repository.initializeAndSync(notifyOnNewRemotePosts = true)
        repository.setChannelMuted("wohchat", false)
        repository.setNotificationsEnabled(false)
        publish("Quiet two")
        repository.initializeAndSync(notifyOnNewRemotePosts = true)
        assertTrue(notifications.isEmpty())
        // Both posts are stored, so silencing affects alerts only.
        assertEquals(2, dao.getPostCount())
    }

    @Test fun remoteDeletionsAreReconciledAndTheirAlertsCancelled() = runBlocking {
        repository.initializeAndSync()
        dropLiveConnection()
        publish("Gone post one")
        publish("Gone post two")
        repository.initializeAndSync(notifyOnNewRemotePosts = true)
        // Both posts raised alerts, so there are notifications to cancel later.
        assertEquals(2, notifications.size)

        // The fresh server starts without the two posts, so they now exist only locally.
        dropLiveConnection()
        val kept = publish("Kept post here")
        // Syncing one channel returns 1 new post and removes the two posts the server no longer
        // has.
        assertEquals(Result.success(1), repository.syncSingleChannel("wohchat"))
        assertEquals(listOf(kept.id), dao.getPostIdsForChannel("wohchat"))
        // Their notifications are cancelled, and the kept post raises none.
        assertTrue(notifications.isEmpty())
    }

    @Test fun failedLookupDeletesNothing() = runBlocking {
        repository.initializeAndSync()
        publish("Stays stored")
        repository.initializeAndSync()
        // With the server down the lookup fails, and a failed fetch must not be read as the server
        // having no posts.
        backend.stop()
        assertTrue(repository.syncSingleChannel("wohchat").isFailure)
        assertEquals(1, dao.getPostCount())
    }

    @Test fun followIsOptimisticClampedAndSyncsTheNewChannel() = runBlocking {
        // Creates a second channel and gives it a post on the server before the first sync.
        val news = remote.superCreateChannel(ADMIN_PIN, "news", "News", "", "news-channel-passcode", true).getOrThrow()
        remote.channelPublishPost(news.id, "news-channel-passcode", "Headline").getOrThrow()
        repository.initializeAndSync()

        // Following raises the local count at once and fetches the channel's posts, as the two
        // checks show.
        repository.setChannelFollowed(news.id, true)
        assertEquals(1L, dao.getAllChannelsSnapshot().first { it.id == news.id }.followerCount)
        assertEquals(listOf("Headline"), repository.observePostsForChannel(news.id).first().map { it.message })

        repository.setChannelFollowed(news.id, false)
        // These two DAO writes force a followed channel with a local count of 0; unfollowing it
        // must leave the count at 0 rather than going below.
        dao.updateChannelFollowerCount(news.id, 0L)
        dao.setChannelFollowed(news.id, true)
        repository.setChannelFollowed(news.id, false)
        assertEquals(0L, dao.getAllChannelsSnapshot().first { it.id == news.id }.followerCount)
    }

    @Test fun channelSyncKeepsLocalStateAndPrunesMissingChannels() = runBlocking {
        // Captured once, because dao is a getter that would otherwise look up the database on
        // every use.
        val dao = dao
        dao.syncRemoteChannels(listOf(ChannelEntity.defaultPrimary(), channel("news", avatar = "https://img.example/n.png")))
        dao.setChannelMuted("news", true)
        dao.setChannelFollowed("news", true)
        dao.insertPosts(listOf(PostEntity(channelId = "news", message = "a"), PostEntity(channelId = "old", message = "b")))

        // An empty remote list is not treated as every channel being deleted, so both channels
        // stay.
        dao.syncRemoteChannels(emptyList())
        assertEquals(2, dao.getAllChannelsSnapshot().size)

        // With preserveAvatarOnEmpty, an empty avatar keeps the stored one, and the default
        // channel, missing from this non-empty list, is pruned.
        dao.syncRemoteChannels(listOf(channel("news", avatar = "")), preserveAvatarOnEmpty = true)
        val news = dao.getAllChannelsSnapshot().single()
        // Follow and mute are local state and survive the remote row replacing the channel.
        assertTrue(news.isFollowed && news.isMuted)
        assertEquals("https://img.example/n.png", news.avatarUrl)
        // Only one post remains, since just the news channel is left after the prune.
        assertEquals(1, dao.getPostCount())
    }

    @Test fun wrongPinsLockOutAfterThreeFailuresAndSuccessResets() = runBlocking {
        val wrong = "00000000000000"
        // One wrong PIN first, so the success that follows is shown to reset the failure count.
        repository.verifyAdminPin(wrong)
        assertEquals(PinVerificationOutcome.Success(ADMIN_PIN), repository.verifyAdminPin(ADMIN_PIN))
        repeat(3) { attempt ->
            val outcome = repository.verifyAdminPin(wrong) as PinVerificationOutcome.Incorrect
            // Remaining attempts go 2, 1, 0 with no lockout yet, which means three fresh failures
            // after the reset.
            assertEquals("reset by the success", 2 - attempt, outcome.remainingAttemptsBeforeLock)
            assertEquals(0L, outcome.lockoutMillis)
        }
        // A fourth wrong entry, made on a channel passcode, shares the same counter and triggers a
        // lockout in the 25 to 30 second range.
        val fourth = repository.verifyChannelPasscode("wohchat", "wrong channel passcode") as PinVerificationOutcome.Incorrect
        assertTrue(fourth.lockoutMillis in 25_000L..30_000L)
        // While locked out, even the correct PIN is refused.
        assertTrue(repository.verifyAdminPin(ADMIN_PIN) is PinVerificationOutcome.LockedOut)
    }

    @Test fun withoutABackendTheAppRunsLocalOnly() = runBlocking {
        // Built by hand with an empty base URL and key instead of through the graph.
        val local = LocalAndSupabaseWorkChatRepository(
            dao = dao,
            preferences = WorkChatPreferences(context),
            supabaseClient = SupabaseRestClient(baseUrl = "", apiKey = ""),
            notificationHelper = WorkChatNotificationHelper(context),
        )
        // Sync still succeeds with zero new posts and seeds the default channel locally.
        assertEquals(Result.success(0), local.initializeAndSync())
        assertEquals("wohchat", dao.getAllChannelsSnapshot().single().id)
        assertEquals("Supabase API key is not configured.", local.publishPost(ADMIN_PIN, "hi").exceptionOrNull()?.message)
        // Without configuration, PIN checks report a network error rather than an incorrect PIN.
        assertEquals(PinVerificationOutcome.NetworkError("Supabase API key is not configured."), local.verifyAdminPin(ADMIN_PIN))
        assertFalse(local.isSupabaseConfigured())
    }

    @Test fun otherPublicCallsDoWhatTheySay() = runBlocking {
        repository.initializeAndSync()
        dropLiveConnection()
        val post = repository.publishPost(ADMIN_PIN, "Default channel post").getOrThrow()
        // Reaction, bookmark and read state are all written to the one stored post.
        repository.setPostReaction(post.id, "👍")
        repository.setBookmarked(post.id, true)
        repository.markAllPostsRead()
        val stored = dao.observeAllPosts().first().single()
        assertEquals("👍", stored.userReaction)
        assertTrue(stored.isBookmarked)
        // This call without a channel id is the setting that channelMuted reflects.
        repository.setChannelMuted(true)
        assertTrue(repository.channelMuted.first())
        assertTrue(repository.deletePost(ADMIN_PIN, post.id).isSuccess)
        // A null latest timestamp means no posts remain after the delete.
        assertNull(dao.getLatestPostTimestamp())
    }

    /**
     * Minimal channel row; the other fields take the entity's defaults.
     */
    private fun channel(id: String, avatar: String) = ChannelEntity(id = id, username = id, name = id, avatarUrl = avatar)
}
