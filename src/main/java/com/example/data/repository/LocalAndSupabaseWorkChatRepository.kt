package com.example.data.repository

import com.example.data.local.LockoutState
import com.example.data.local.ReaderTextSize
import com.example.data.local.ThemePreference
import com.example.data.local.WorkChatDao
import com.example.data.local.WorkChatPreferences
import com.example.data.model.AppConfigState
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import com.example.data.remote.SupabaseRealtimeClient
import com.example.data.remote.SupabaseRestClient
import com.example.notifications.WorkChatNotificationHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex

// Repository for the app's local and remote work chat data: observing channels,
// posts and settings, keeping the realtime connection alive, and applying realtime
// post inserts and deletes to the local database and notifications.
class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val preferences: WorkChatPreferences,
    internal val supabaseClient: SupabaseRestClient,
    private val notificationHelper: WorkChatNotificationHelper,
) : WorkChatRepository {
    private val syncMutex = Mutex()
    private val realtimeClient = SupabaseRealtimeClient(
        onInsert = { remotePost -> handleRealtimePostInsert(remotePost) },
        onDelete = { deletedPostId -> handleRealtimePostDelete(deletedPostId) },
    )

    override val notificationsEnabled: Flow<Boolean> = preferences.notificationsEnabled
    override val channelMuted: Flow<Boolean> = preferences.channelMuted
    override val themePreference: Flow<ThemePreference> = preferences.themePreference
    override val readerTextSize: Flow<ReaderTextSize> = preferences.readerTextSize
    override val lockoutState: Flow<LockoutState> = preferences.lockoutState

    override fun isSupabaseConfigured(): Boolean = supabaseClient.isConfigured

    override fun observeChannels(): Flow<List<ChannelEntity>> = dao.observeAllChannels()

    override fun observeChannel(channelId: String): Flow<ChannelEntity?> = dao.observeChannel(channelId)

    override fun observePosts(): Flow<List<PostEntity>> = dao.observeAllPosts()

    override fun observePostsForChannel(channelId: String): Flow<List<PostEntity>> {
        return dao.observePostsForChannel(channelId)
    }

    /**
     * The cached workspace name is exposed as the app name.
     */
    override fun observeAppConfig(): Flow<AppConfigState> = preferences.cachedConfig.map { config ->
        AppConfigState(
            appName = config.workspaceName,
            manifestoText = config.manifestoText,
            supportEmail = config.supportEmail,
            version = config.appVersion,
            domainName = config.domainName
        )
    }

    override fun ensureRealtimeConnected() {
        // Without a configured client no connection is attempted, so this call does nothing.
        if (!supabaseClient.isConfigured) return
        realtimeClient.ensureConnected()
    }

    // Stores a realtime post only for followed channels and when it is not already known locally.
    private suspend fun handleRealtimePostInsert(remotePost: PostEntity) {
        // Posts for channels not stored locally are dropped, as are those for unfollowed channels
        // below.
        val channel = dao.getAllChannelsSnapshot().firstOrNull { it.id == remotePost.channelId } ?: return
        if (!channel.isFollowed) return
        // Redelivered or already-synced posts are skipped here, so a repeated realtime event
        // neither rewrites the row nor raises a second notification.
        val existingIds = dao.getPostIdsForChannel(remotePost.channelId).toHashSet()
        if (existingIds.contains(remotePost.id)) return
        dao.insertPost(remotePost)
        val globalAlerts = preferences.notificationsEnabled.first()
        val globalMuted = preferences.channelMuted.first()
        // The post is stored even when this check fails; muting only suppresses the alert. Each
        // setting is read once, at the moment the event arrives.
        if (globalAlerts && !globalMuted && !channel.isMuted) {
            notificationHelper.notifyNewPost(remotePost, channel, globalAlerts, false)
        }
    }

    private suspend fun handleRealtimePostDelete(deletedPostId: String) {
        // Deletes apply whatever the channel's follow state, and the matching notification is
        // cancelled so a removed post does not linger.
        dao.deletePostById(deletedPostId)
        notificationHelper.cancelPostNotification(deletedPostId)
    }
}
