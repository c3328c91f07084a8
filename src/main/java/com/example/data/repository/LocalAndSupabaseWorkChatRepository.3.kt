package com.example.data.repository

import com.example.data.local.WorkChatDao
import com.example.data.model.ChannelEntity
import com.example.data.remote.SupabaseRestClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val supabaseClient: SupabaseRestClient
) : WorkChatRepository {

    /**
     * Serializes syncs on this instance so the duplicate-id check and the insert below are never
     * interleaved with another sync.
     */
    private val syncMutex = Mutex()

    override suspend fun syncSingleChannel(channelId: String): Result<Int> {
        syncMutex.withLock {
            // An unconfigured client counts as a successful sync with nothing inserted, not a
            // failure.
            if (!supabaseClient.isConfigured()) return Result.success(0)
            return try {
                val latest = dao.getLatestPostTimestampForChannel(channelId)
                val fetched = supabaseClient.fetchPostsAfter(latest, listOf(channelId)).getOrThrow()
                // Runs even when the fetch returns nothing, but is skipped if the fetch fails.
                reconcileDeletedPostsForChannels(listOf(channelId))

                var insertedCount = 0
                if (fetched.isNotEmpty()) {
                    // Fetched posts may already be stored, so only unseen ids are inserted and
                    // counted.
                    val existing = dao.getPostIdsForChannel(channelId).toSet()
                    val newPosts = fetched.filter { it.id !in existing }
                    if (newPosts.isNotEmpty()) {
                        dao.insertPosts(newPosts)
                        insertedCount = newPosts.size
                    }
                }
                Result.success(insertedCount)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    override suspend fun resolveChannelByUsernameOrId(handleOrId: String): Result<ChannelEntity?> {
        // For example, " @Alice " becomes "alice".
        val query = handleOrId.trim().removePrefix("@").lowercase()
        if (query.isEmpty()) return Result.success(null)

        // 1. Check local database first
        val localChannels = dao.getAllChannelsSnapshot()
        val matchedLocal = localChannels.firstOrNull { it.id.equals(query, ignoreCase = true) || it.username.equals(query, ignoreCase = true) }
        if (matchedLocal != null) {
            return Result.success(matchedLocal)
        }

        // 2. If local cache is empty or lacks it, query Supabase if configured
        if (!supabaseClient.isConfigured()) {
            return Result.success(null)
        }

        return supabaseClient.fetchChannelByUsernameOrId(query).map { result ->
            val cleanChannel = result.channels.firstOrNull()
            if (cleanChannel != null) {
                dao.upsertSingleRemoteChannel(cleanChannel, !result.hasAvatarColumn)
            }
            cleanChannel
        }
    }

}
