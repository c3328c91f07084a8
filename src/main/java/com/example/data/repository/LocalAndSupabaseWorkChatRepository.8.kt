package com.example.data.repository

import com.example.data.local.ReaderTextSize
import com.example.data.local.ThemePreference
import com.example.data.local.WorkChatDao
import com.example.data.local.WorkChatPreferences
import com.example.data.model.AppConfigState
import com.example.data.model.PostEntity
import com.example.data.remote.SupabaseRestClient
import com.example.util.SecurityUtil

/**
 * Remote writes go through the Supabase client first, and local state is changed only after the
 * remote call succeeds.
 */
class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val preferences: WorkChatPreferences,
    private val supabaseClient: SupabaseRestClient
) : WorkChatRepository {

    override suspend fun superUpdateChannelPasscode(masterPin: String, channelId: String, newPasscode: String): Result<Unit> {
        // The trimmed value is both validated and sent, so surrounding spaces never count toward
        // the length.
        val cleanPass = newPasscode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanPass)) {
            return Result.failure(IllegalArgumentException("Passcode must be 13-64 characters without emojis"))
        }
        // Input validation runs before the configuration check, so a bad passcode gets
        // IllegalArgumentException even without an API key.
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        return supabaseClient.superUpdateChannelPasscode(masterPin, channelId, cleanPass)
    }

    override suspend fun superDeleteChannel(masterPin: String, channelId: String): Result<Unit> {
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        val res = supabaseClient.superDeleteChannel(masterPin, channelId)
        if (res.isSuccess) {
            // Remove the channel's local copy once the remote delete succeeded
            dao.deletePostsByChannelId(channelId)
            dao.deleteChannelById(channelId)
        }
        return res
    }

    // Posts to the default channel
    override suspend fun publishPost(pin: String, message: String): Result<PostEntity> {
        return publishChannelPost("wohchat", pin, message)
    }

    override suspend fun deletePost(pin: String, postId: String): Result<Unit> {
        // Must use the same channel id as publishPost.
        return deleteChannelPost("wohchat", pin, postId)
    }

    override suspend fun updateForceUpdateConfig(pin: String, minVersionCode: Int, updateUrl: String): Result<AppConfigState> {
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        // Values below 1 are raised, e.g. 0 or -5 becomes 1.
        val safeMin = minVersionCode.coerceAtLeast(1)
        val safeUrl = updateUrl.trim()
        val res = supabaseClient.adminUpdateConfig(pin, safeMin, safeUrl)
        if (res.isSuccess) {
            val newConf = res.getOrThrow()
            // Cache the values the server returned, not the inputs, so preferences match what was
            // stored remotely.
            preferences.saveAppConfig(newConf.minVersionCode, newConf.updateUrl, newConf.followerCount)
        }
        return res
    }

    override suspend fun updateAdminPin(currentPin: String, newPin: String): Result<Unit> {
        // Trimmed first, so " 12345678901234 " is checked and sent as "12345678901234".
        val cleanNew = newPin.trim()
        if (!SecurityUtil.isValidAdminPinFormat(cleanNew)) {
            return Result.failure(IllegalArgumentException("Passcode must be exactly 14 digits"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        return supabaseClient.adminChangePin(currentPin, cleanNew)
    }

    /**
     * These settings are local only, with no Supabase call or configuration check.
     */
    override suspend fun setNotificationsEnabled(enabled: Boolean) = preferences.setNotificationsEnabled(enabled)

    override suspend fun setChannelMuted(muted: Boolean) = preferences.setChannelMuted(muted)

    override suspend fun setThemePreference(theme: ThemePreference) = preferences.setThemePreference(theme)

    override suspend fun setReaderTextSize(size: ReaderTextSize) = preferences.setReaderTextSize(size)
}
