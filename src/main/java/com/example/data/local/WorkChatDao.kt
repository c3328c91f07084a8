/*
 * Defines Room queries over the posts and channels tables, the state every method here shares.
 * Flow-returning queries re-emit whenever their table changes, while suspend methods do one-shot
 * reads, inserts, deletes and single-column updates. Two transactional methods merge remote
 * channel rows with local follow, mute and, optionally, avatar values, then write them with a
 * replacing insert. The full sync also deletes channels missing from the remote list, and their
 * posts.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkChatDao {

    /**
     * Newest posts come first; the Flow emits a fresh list after each change to posts.
     */
    @Query("SELECT * FROM posts ORDER BY postedAt DESC")
    fun observeAllPosts(): Flow<List<PostEntity>>

    @Query("SELECT * FROM posts WHERE channelId = :channelId ORDER BY postedAt DESC")
    fun observePostsForChannel(channelId: String): Flow<List<PostEntity>>

    @Query("SELECT * FROM channels ORDER BY name ASC")
    fun observeAllChannels(): Flow<List<ChannelEntity>>

    /**
     * Emits null while no channel row has this id.
     */
    @Query("SELECT * FROM channels WHERE id = :channelId")
    fun observeChannel(channelId: String): Flow<ChannelEntity?>

    /**
     * One-shot read that the merge methods below use to find the local copy of each channel.
     */
    @Query("SELECT * FROM channels ORDER BY name ASC")
    suspend fun getAllChannelsSnapshot(): List<ChannelEntity>

    /**
     * REPLACE means a post whose id is already stored is overwritten by every field of the
     * incoming entity, including bookmarked and userReaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPost(post: PostEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPosts(posts: List<PostEntity>)

    @Query("DELETE FROM posts WHERE id = :postId")
    suspend fun deletePostById(postId: String)

    @Query("DELETE FROM posts WHERE id IN (:postIds)")
    suspend fun deletePostsByIds(postIds: List<String>)

    /**
     * Only the channel row goes; its posts stay unless deletePostsByChannelId is also called.
     */
    @Query("DELETE FROM channels WHERE id = :channelId")
    suspend fun deleteChannelById(channelId: String)

    @Query("DELETE FROM posts WHERE channelId = :channelId")
    suspend fun deletePostsByChannelId(channelId: String)

    @Query("SELECT id FROM posts WHERE channelId = :channelId")
    suspend fun getPostIdsForChannel(channelId: String): List<String>

    @Query("SELECT id FROM posts WHERE channelId IN (:channelIds)")
    suspend fun getPostIdsForChannels(channelIds: List<String>): List<String>

    /**
     * syncRemoteChannels calls this with the merged ids, and it returns early on an empty list, so
     * that path never passes an empty list here.
     */
    @Query("DELETE FROM channels WHERE id NOT IN (:activeIds)")
    suspend fun deleteChannelsNotIn(activeIds: List<String>)

    /**
     * Clears posts whose channel was not kept, so no post outlives its channel during a sync.
     */
    @Query("DELETE FROM posts WHERE channelId NOT IN (:activeIds)")
    suspend fun deletePostsForChannelsNotIn(activeIds: List<String>)

    /** Raw upsert — always overwrites. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChannelsRaw(channels: List<ChannelEntity>)

    /**
     * Sets only the channel's unreadCount to zero; post rows are not changed.
     */
    @Query("UPDATE channels SET unreadCount = 0 WHERE id = :channelId")
    suspend fun markChannelPostsRead(channelId: String)

    @Query("UPDATE channels SET unreadCount = 0")
    suspend fun markAllPostsRead()

    @Query("UPDATE posts SET bookmarked = :bookmarked WHERE id = :postId")
    suspend fun setBookmarked(postId: String, bookmarked: Boolean)

    @Query("UPDATE posts SET userReaction = :reaction WHERE id = :postId")
    suspend fun setUserReaction(postId: String, reaction: String)

    @Query("UPDATE channels SET followed = :followed WHERE id = :channelId")
    suspend fun setChannelFollowed(channelId: String, followed: Boolean)

    @Query("UPDATE channels SET muted = :muted WHERE id = :channelId")
    suspend fun setChannelMuted(channelId: String, muted: Boolean)

    @Query("UPDATE channels SET followerCount = :followerCount WHERE id = :channelId")
    suspend fun updateChannelFollowerCount(channelId: String, followerCount: Long)

    @Query("UPDATE channels SET avatarUrl = :avatarUrl WHERE id = :channelId")
    suspend fun updateChannelAvatarUrl(channelId: String, avatarUrl: String)

    @Query("SELECT id FROM channels WHERE followed = 1")
    suspend fun getFollowedChannelIds(): List<String>

    /**
     * SQL MAX yields NULL when no rows match, which is why the result is nullable.
     */
    @Query("SELECT MAX(postedAt) FROM posts")
    suspend fun getLatestPostTimestamp(): Long?

    @Query("SELECT MAX(postedAt) FROM posts WHERE channelId = :channelId")
    suspend fun getLatestPostTimestampForChannel(channelId: String): Long?

    @Query("SELECT MAX(postedAt) FROM posts WHERE channelId IN (:channelIds)")
    suspend fun getLatestPostTimestampForChannels(channelIds: List<String>): Long?

    @Query("SELECT id FROM posts")
    suspend fun getAllPostIds(): List<String>

    @Query("SELECT COUNT(*) FROM posts")
    suspend fun getPostCount(): Int

    /**
     * Runs inside one transaction so the lookup and the write see the same channel row.
     */
    @Transaction
    suspend fun upsertSingleRemoteChannel(
        remote: ChannelEntity,
        preserveAvatarOnEmpty: Boolean = false,
    ) {
        // Null when this channel has never been stored locally.
        val local = getAllChannelsSnapshot().find { it.id == remote.id }
        val merged =
            remote.copy(
                isFollowed = local?.isFollowed ?: false,
                isMuted = local?.isMuted ?: false,
                avatarUrl =
                    if (preserveAvatarOnEmpty && remote.avatarUrl.isBlank()) {
                        // With preserveAvatarOnEmpty true, a blank remote URL and a stored URL
                        // "a.png" give "a.png"; with no stored row the result is the empty string.
                        local?.avatarUrl.orEmpty()
                    } else {
                        // Otherwise the remote URL is used, even when it is blank.
                        remote.avatarUrl
                    },
            )
        upsertChannelsRaw(listOf(merged))
    }

    /**
     * Full sync reconciliation.
     * Preserves local follow/mute state (and, if requested, avatars when the remote one
     * is blank); replaces remote channel rows and prunes channels + their posts that are
     * absent from [remoteChannels].
     */
    @Transaction
    suspend fun syncRemoteChannels(
        remoteChannels: List<ChannelEntity>,
        preserveAvatarOnEmpty: Boolean = false,
    ) {
        // An empty remote list changes nothing; without this return the pruning below would delete
        // every channel and post.
        if (remoteChannels.isEmpty()) return

        val existing = getAllChannelsSnapshot().associateBy { it.id }
        // Only an empty channels table counts as first setup.
        val isFirstSetup = existing.isEmpty()
        val merged =
            remoteChannels.map { channel ->
                val local = existing[channel.id]
                // On first setup only the default channel is followed; on later syncs unknown
                // channels start unfollowed and known ones keep their flag.
                val followed =
                    local?.isFollowed
                        ?: (isFirstSetup && channel.id == ChannelEntity.DEFAULT_CHANNEL_ID)
                channel.copy(
                    isFollowed = followed,
                    isMuted = local?.isMuted ?: false,
                    avatarUrl =
                        if (preserveAvatarOnEmpty && channel.avatarUrl.isBlank()) {
                            local?.avatarUrl.orEmpty()
                        } else {
                            channel.avatarUrl
                        },
                )
            }
        // Rows are written before pruning, so every kept id exists when the deletes run.
        upsertChannelsRaw(merged)
        val keepIds = merged.map { it.id }
        // Deletes channels absent from this remote list, then their posts.
        deleteChannelsNotIn(keepIds)
        deletePostsForChannelsNotIn(keepIds)
    }
}
