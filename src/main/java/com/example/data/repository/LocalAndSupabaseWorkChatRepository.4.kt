package com.example.data.repository

import com.example.data.local.WorkChatDao
import com.example.data.remote.SupabaseRestClient
import com.example.notifications.WorkChatNotificationHelper

class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val supabaseClient: SupabaseRestClient,
    private val notificationHelper: WorkChatNotificationHelper,
) : WorkChatRepository {

    /**
     * Deletes local posts of the given channels that the remote service no longer returns,
     * in batches of 200, and cancels their notifications. Does nothing if the remote lookup fails.
     */
    private suspend fun reconcileDeletedPostsForChannels(channelIds: List<String>) {
        if (channelIds.isEmpty()) return
        val localIds = dao.getPostIdsForChannels(channelIds)
        if (localIds.isEmpty()) return
        // A failed lookup must not count as "every post deleted", or the whole local cache for
        // these channels would be wiped.
        val remoteIds = supabaseClient.fetchPostIds(channelIds).getOrNull() ?: return
        val deletedIds = localIds.filter { it !in remoteIds }
        if (deletedIds.isEmpty()) return
        deletedIds.chunked(200).forEach { chunk ->
            dao.deletePostsByIds(chunk)
            chunk.forEach { notificationHelper.cancelPostNotification(it) }
        }
    }

    override suspend fun markChannelPostsRead(channelId: String) {
        dao.markChannelPostsRead(channelId)
    }
    override suspend fun markAllPostsRead() = dao.markAllPostsRead()
    override suspend fun setChannelFollowed(channelId: String, followed: Boolean): Result<Unit> {
        val currentChannel = dao.getAllChannelsSnapshot().find { it.id == channelId }
        // Returning early keeps a repeated call from adjusting the remote follower count twice. An
        // unknown channel still goes through, but gets no optimistic count.
        if (currentChannel != null && currentChannel.isFollowed == followed) {
            return Result.success(Unit)
        }

        // 1. Apply the change locally first, with an optimistic follower count.
        dao.setChannelFollowed(channelId, followed)
        currentChannel?.let {
            // Clamped at zero, so unfollowing at count 0 stores 0, not -1.
            val optimistic = (it.followerCount + if (followed) 1L else -1L).coerceAtLeast(0L)
            dao.updateChannelFollowerCount(channelId, optimistic)
        }

        if (!supabaseClient.isConfigured()) return Result.success(Unit)

        // 2. Push the change to the remote service and store the follower count it returns.
        val followResult = supabaseClient.adjustChannelFollower(channelId, if (followed) 1 else -1)
        // On failure or a negative count, the optimistic value stays.
        followResult.getOrNull()?.takeIf { it >= 0L }?.let { dao.updateChannelFollowerCount(channelId, it) }

        // 3. Sync a newly followed channel, whether or not the remote update succeeded.
        if (followed) {
            syncSingleChannel(channelId)
        }
        // Remote failures are not reported, and the local change is never rolled back.
        return Result.success(Unit)
    }

    override suspend fun setChannelMuted(channelId: String, muted: Boolean) {
        dao.setChannelMuted(channelId, muted)
    }
    override suspend fun setBookmarked(postId: String, bookmarked: Boolean) = dao.setBookmarked(postId, bookmarked)
    override suspend fun setPostReaction(postId: String, reaction: String?) = dao.setUserReaction(postId, reaction)
}
