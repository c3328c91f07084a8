package com.example.data.repository

import com.example.data.local.WorkChatDao
import com.example.data.local.WorkChatPreferences
import com.example.data.model.PostEntity
import com.example.data.remote.SupabaseRestClient
import com.example.notifications.WorkChatNotificationHelper
import com.example.util.SecurityUtil

// Repository backed by the local DAO and preferences and by the remote Supabase client.
class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val preferences: WorkChatPreferences,
    internal val supabaseClient: SupabaseRestClient,
    private val notificationHelper: WorkChatNotificationHelper
) : WorkChatRepository {

    override suspend fun verifyChannelPasscode(channelId: String, passcode: String): PinVerificationOutcome {
        val currentTime = System.currentTimeMillis()
        val lockoutState = preferences.getLockoutStateSnapshot()
        // An active lockout returns before trimming, format checking or any network call, and the
        // remaining time here is always positive.
        if (lockoutState.lockoutUntilMillis > currentTime) {
            val remainingMs = lockoutState.lockoutUntilMillis - currentTime
            return PinVerificationOutcome.LockedOut(remainingMs, lockoutState.failedAttempts)
        }

        val cleanPass = passcode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanPass)) {
            return PinVerificationOutcome.InvalidFormat
        }

        if (!supabaseClient.isConfigured()) {
            return PinVerificationOutcome.NetworkError("Supabase API key is not configured.")
        }

        val verificationResult = supabaseClient.verifyChannelPasscode(channelId, cleanPass)
        return verificationResult.fold(
            onSuccess = { isMatch ->
                if (isMatch) {
                    preferences.resetPinFailures()
                    // The trimmed passcode is returned, not the raw input.
                    PinVerificationOutcome.Success(cleanPass)
                } else {
                    // Only a server-reported mismatch counts as a failed attempt; format errors
                    // and network failures leave the counter unchanged.
                    val updatedLockoutState = preferences.recordFailedPinAttempt()
                    // Clamped at zero, so an unset or already expired lockout time gives a
                    // cooldown of 0.
                    val cooldownMs = (updatedLockoutState.lockoutUntilMillis - System.currentTimeMillis()).coerceAtLeast(0)
                    // Attempts left before a lockout kicks in after 3 failures
                    val remaining = (3 - updatedLockoutState.failedAttempts).coerceAtLeast(0)
                    PinVerificationOutcome.Incorrect(updatedLockoutState.failedAttempts, remaining, cooldownMs)
                }
            },
            onFailure = { error ->
                PinVerificationOutcome.NetworkError(error.message ?: "Could not verify channel passcode")
            }
        )
    }

    override suspend fun publishChannelPost(
        channelId: String,
        passcode: String,
        message: String
    ): Result<PostEntity> {
        val cleanMessage = message.trim()
        if (cleanMessage.isEmpty()) {
            return Result.failure(IllegalArgumentException("Message cannot be empty"))
        }

        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }

        val publishResult = supabaseClient.channelPublishPost(channelId, passcode, cleanMessage)
        // The post is cached locally only after the remote publish succeeds; either way the remote
        // result is returned unchanged.
        publishResult.fold(
            onSuccess = { saved ->
                dao.insertPost(saved)
            },
            onFailure = {}
        )
        return publishResult
    }

    override suspend fun deleteChannelPost(
        channelId: String,
        passcode: String,
        postId: String
    ): Result<Unit> {
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }

        val result = supabaseClient.channelDeletePost(channelId, passcode, postId)
        // The local row and its notification are removed only after the remote delete succeeds, so
        // a failure keeps both.
        return result.onSuccess {
            dao.deletePostById(postId)
            notificationHelper.cancelPostNotification(postId)
        }
    }

    override suspend fun changeChannelPasscode(
        channelId: String,
        currentPasscode: String,
        newPasscode: String
    ): Result<Unit> {
        // Only the new passcode is trimmed and format checked; the current one is forwarded as
        // given.
        val cleanNewPasscode = newPasscode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanNewPasscode)) {
            return Result.failure(IllegalArgumentException("Passcode must be 13+ characters without emojis"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        return supabaseClient.channelChangePasscode(channelId, currentPasscode, cleanNewPasscode)
    }

}
