/*
 * Declares the data contract for theme, text size, channels, posts, passcodes and app config.
 * Observable state is exposed as Flow properties and observe functions, while one-shot actions are
 * suspend functions, many of which report failure through Result.
 */
package com.example.data.repository

import com.example.data.local.LockoutState
import com.example.data.local.ReaderTextSize
import com.example.data.local.ThemePreference
import com.example.data.model.AppConfigState
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import kotlinx.coroutines.flow.Flow

interface WorkChatRepository {
    val themePreference: Flow<ThemePreference>
    suspend fun setThemePreference(theme: ThemePreference)
    val readerTextSize: Flow<ReaderTextSize>
    suspend fun setReaderTextSize(size: ReaderTextSize)
    val lockoutState: Flow<LockoutState>
    val notificationsEnabled: Flow<Boolean>
    val channelMuted: Flow<Boolean>
    fun observeAppConfig(): Flow<AppConfigState>

    fun observeChannels(): Flow<List<ChannelEntity>>
    /**
     * The element type is nullable, so collectors must handle a missing channel.
     */
    fun observeChannel(channelId: String): Flow<ChannelEntity?>
    fun observePostsForChannel(channelId: String): Flow<List<PostEntity>>

    /**
     * Callers that omit the argument get notifyOnNewRemotePosts set to false.
     */
    suspend fun initializeAndSync(notifyOnNewRemotePosts: Boolean = false): Result<Int>

    suspend fun syncSingleChannel(channelId: String): Result<Int>
    /**
     * A success can still carry null, which is distinct from a failed lookup.
     */
    suspend fun resolveChannelByUsernameOrId(handleOrId: String): Result<ChannelEntity?>
    /**
     * Returns a PinVerificationOutcome instead of a Result, as verifyAdminPin does.
     */
    suspend fun verifyChannelPasscode(channelId: String, passcode: String): PinVerificationOutcome
    suspend fun changeChannelPasscode(channelId: String, currentPasscode: String, newPasscode: String): Result<Unit>
    suspend fun publishChannelPost(channelId: String, passcode: String, message: String): Result<PostEntity>
    suspend fun deleteChannelPost(channelId: String, passcode: String, postId: String): Result<Unit>

    suspend fun setChannelFollowed(channelId: String, followed: Boolean): Result<Unit>
    /**
     * This overload takes a channel id, while the one below takes none, matching the channelMuted
     * flow, which also has no channel parameter.
     */
    suspend fun setChannelMuted(channelId: String, muted: Boolean)
    suspend fun setChannelMuted(muted: Boolean)
    suspend fun markChannelPostsRead(channelId: String)

    /**
     * Neither suspending nor returning a value, so callers cannot await the connection through
     * this call.
     */
    fun ensureRealtimeConnected()
    fun isSupabaseConfigured(): Boolean

    suspend fun setNotificationsEnabled(enabled: Boolean)

    suspend fun markAllPostsRead()
    suspend fun verifyAdminPin(pin: String): PinVerificationOutcome
    suspend fun updateAdminPin(currentPin: String, newPin: String): Result<Unit>
    /**
     * On success the Result carries the resulting AppConfigState.
     */
    suspend fun updateForceUpdateConfig(pin: String, minVersionCode: Int, updateUrl: String): Result<AppConfigState>
    suspend fun publishPost(pin: String, message: String): Result<PostEntity>
    suspend fun deletePost(pin: String, postId: String): Result<Unit>

    suspend fun updateChannelAvatar(channelId: String, passcode: String, avatarUrl: String): Result<String>

    /**
     * Each super function takes a masterPin first, separate from the per-channel passcode that the
     * channel functions above use.
     */
    suspend fun superCreateChannel(
        masterPin: String,
        username: String,
        name: String,
        description: String,
        channelPasscode: String,
        avatarUrl: String,
        isVerified: Boolean
    ): Result<ChannelEntity>

    suspend fun superUpdateChannelPasscode(
        masterPin: String,
        channelId: String,
        newPasscode: String
    ): Result<Unit>

    suspend fun superUpdateChannelAvatar(
        masterPin: String,
        channelId: String,
        avatarUrl: String
    ): Result<String>

    suspend fun superDeleteChannel(masterPin: String, channelId: String): Result<Unit>

    /**
     * Takes no channel id, unlike observePostsForChannel.
     */
    fun observePosts(): Flow<List<PostEntity>>
    suspend fun setBookmarked(postId: String, bookmarked: Boolean)
    suspend fun setPostReaction(postId: String, reaction: String)
}
