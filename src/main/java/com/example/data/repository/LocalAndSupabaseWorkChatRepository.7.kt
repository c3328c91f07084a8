package com.example.data.repository

import com.example.data.local.WorkChatDao
import com.example.data.model.ChannelEntity
import com.example.data.remote.SupabaseRestClient
import com.example.util.LinkExtractor
import com.example.util.SecurityUtil

class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val supabaseClient: SupabaseRestClient
) : WorkChatRepository {

    override suspend fun superCreateChannel(
        masterPin: String,
        username: String,
        name: String,
        description: String,
        channelPasscode: String,
        avatarUrl: String,
        isVerified: Boolean
    ): Result<ChannelEntity> {
        // Validation runs on the normalized form, so the stored username is the one that was
        // checked.
        val cleanUsername = SecurityUtil.normalizeChannelUsername(username)
        if (!SecurityUtil.isValidChannelUsername(cleanUsername)) {
            return Result.failure(IllegalArgumentException("Username must be 3-28 letters, digits, or underscores"))
        }
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            return Result.failure(IllegalArgumentException("Channel name is required"))
        }
        val cleanPasscode = channelPasscode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanPasscode)) {
            return Result.failure(IllegalArgumentException("Channel passcode must be 13-64 characters without emojis"))
        }
        val trimmedAvatar = avatarUrl.trim()
        val normalizedAvatar = if (trimmedAvatar.isEmpty()) {
            ""
        } else {
            LinkExtractor.normalizeImageUrl(trimmedAvatar)
                ?: return Result.failure(IllegalArgumentException("Enter a valid https:// DP image link"))
        }

        // Input is checked before configuration, so bad input is reported even when the client is
        // not configured.
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        val trimmedDescription = description.trim()
        val createResult = supabaseClient.superCreateChannel(
            masterPin,
            cleanUsername,
            cleanName,
            trimmedDescription,
            cleanPasscode,
            isVerified
        )
        // The returns inside fold leave this function, so both branches end it here.
        createResult.fold(
            onSuccess = { entity ->
                val finalEntity = if (normalizedAvatar.isNotEmpty()) {
                    // The avatar is set in a second call because it needs the id the server
                    // assigned; if that call fails, the channel is still created and cached.
                    val avatarResult = supabaseClient.superUpdateChannelAvatar(masterPin, entity.id, normalizedAvatar)
                    val uploadedUrl = avatarResult.getOrNull()
                    // Keep the requested avatar locally even if the remote update failed
                    entity.copy(avatarUrl = uploadedUrl ?: normalizedAvatar)
                } else {
                    entity
                }
                dao.upsertChannelsRaw(listOf(finalEntity))
                return Result.success(finalEntity)
            },
            onFailure = { error ->
                return Result.failure(error)
            }
        )
    }

    override suspend fun superUpdateChannelAvatar(
        masterPin: String,
        channelId: String,
        avatarUrl: String
    ): Result<String> {
        val trimmedAvatar = avatarUrl.trim()
        // A blank link skips normalization and is sent as an empty string rather than rejected.
        val normalizedAvatar = if (trimmedAvatar.isEmpty()) {
            ""
        } else {
            LinkExtractor.normalizeImageUrl(trimmedAvatar)
                ?: return Result.failure(IllegalArgumentException("Enter a valid https:// image link"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        val result = supabaseClient.superUpdateChannelAvatar(masterPin, channelId, normalizedAvatar)
        result.fold(
            onSuccess = { url ->
                dao.updateChannelAvatarUrl(channelId, url)
                return result
            },
            onFailure = { return result }
        )
    }

}
