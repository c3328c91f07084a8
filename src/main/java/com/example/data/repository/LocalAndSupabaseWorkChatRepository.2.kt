package com.example.data.repository

import com.example.data.local.WorkChatDao
import com.example.data.local.WorkChatPreferences
import com.example.data.model.ChannelEntity
import com.example.data.remote.SupabaseRealtimeClient
import com.example.data.remote.SupabaseRestClient
import com.example.notifications.WorkChatNotificationHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val preferences: WorkChatPreferences,
    private val supabaseClient: SupabaseRestClient,
    private val notificationHelper: WorkChatNotificationHelper
) : WorkChatRepository {
    /**
     * Serializes whole sync runs so overlapping calls cannot both register the follower or insert
     * the same posts.
     */
    private val syncMutex = Mutex()
    private val realtimeClient = SupabaseRealtimeClient(supabaseClient, dao, preferences, notificationHelper)

    /*
     * Startup sync: resets fresh installs, seeds the default channel, pulls remote config,
     * channels and posts, stores new posts locally and raises notifications for them.
     * Failures of the local setup are thrown; failures of the remote sync are returned
     * as a failed Result.
     */
    override suspend fun initializeAndSync(notifyOnNewRemotePosts: Boolean): Result<Int> = syncMutex.withLock {
        preferences.ensureFreshStartReset()
        if (dao.getAllChannelsSnapshot().isEmpty()) {
            dao.syncRemoteChannels(listOf(ChannelEntity.defaultPrimary()))
        }
        // Without a remote backend the run still succeeds with zero new posts, after the local
        // reset and default channel seeding.
        if (!supabaseClient.isConfigured) return@withLock Result.success(0)
        realtimeClient.ensureConnected()
        runCatching {
            val initialSyncSeeded = preferences.isInitialSyncSeeded()
            val hadLocalData = dao.getPostCount() > 0
            val installId = preferences.getOrCreateInstallId()
            // The follower increment runs at most once per install; its returned total takes
            // precedence over the config's count.
            val registeredFollowerTotal = if (!preferences.isFollowerRegistered()) {
                supabaseClient.incrementFollowerCount(installId).getOrNull()
                    ?.also { preferences.markFollowerRegistered(it) }
            } else null
            val cached = preferences.cachedConfig.first()
            // Falls back to the cached count if fetching the config fails.
            var followerTotal = cached.followerCount

            supabaseClient.fetchAppConfig().onSuccess { config ->
                followerTotal = registeredFollowerTotal ?: config.followerCount
                preferences.saveAppConfig(config.minVersionCode, config.updateUrl, followerTotal)
            }

            supabaseClient.fetchChannels(followerTotal).onSuccess { result ->
                dao.syncRemoteChannels(result.channels, !result.hasAvatarColumn)
            }

            val followedIds = dao.getFollowedChannelIds()
            // Marked even when later steps return early or throw, so only the very first run skips
            // notifications.
            if (!initialSyncSeeded) {
                preferences.markInitialSyncSeeded()
            }
            if (followedIds.isEmpty()) return@runCatching 0
            val after = dao.getLatestPostTimestampForChannels(followedIds)
            // A fetch failure is thrown here and surfaces as a failed Result from runCatching.
            val posts = supabaseClient.fetchPostsAfter(after, followedIds).getOrThrow()
            // Runs before the empty check so remote deletions are reconciled even when nothing new
            // arrived.
            reconcileDeletedPostsForChannels(followedIds)
            if (posts.isEmpty()) return@runCatching 0
            val existingIds = dao.getPostIdsForChannels(followedIds).toHashSet()
            val newPosts = posts.filter { it.id !in existingIds }
            if (newPosts.isEmpty()) return@runCatching 0
            dao.insertPosts(newPosts)

            // Suppresses notifications on a first sync into an empty store, where every fetched
            // post would count as new.
            val shouldNotify = notifyOnNewRemotePosts && (initialSyncSeeded || hadLocalData)
            if (shouldNotify) {
                val notifEnabled = preferences.notificationsEnabled.first()
                val mutedGlobal  = preferences.channelMuted.first()
                val channelsById = dao.getAllChannelsSnapshot().associateBy { it.id }
                val notifiable = newPosts.filter { post ->
                    val ch = channelsById[post.channelId]
                    ch != null && ch.isFollowed && !ch.isMuted && !mutedGlobal
                }
                // More than three new posts collapse into a single notification for the latest one
                val postsToNotify = if (notifiable.size <= 3) notifiable else listOf(notifiable.last())
                postsToNotify.forEach { post ->
                    val channel = channelsById[post.channelId]
                    val muted = mutedGlobal || (channel?.isMuted ?: false)
                    notificationHelper.notifyNewPost(post, channel, notifEnabled, muted)
                }
            }
            newPosts.size
        }
    }
}
