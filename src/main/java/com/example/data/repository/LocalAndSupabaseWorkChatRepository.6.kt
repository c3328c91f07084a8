package com.example.data.repository

import com.example.data.local.WorkChatDao
import com.example.data.local.WorkChatPreferences
import com.example.data.remote.SupabaseRestClient
import com.example.util.LinkExtractor
import com.example.util.SecurityUtil

class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val preferences: WorkChatPreferences,
    private val supabaseClient: SupabaseRestClient
) : WorkChatRepository {

    override suspend fun verifyAdminPin(pin: String): PinVerificationOutcome {
        val now = System.currentTimeMillis()
        val currentLock = preferences.getLockoutStateSnapshot()

        // This is checked first, so a locked-out caller never reaches the server and adds no
        // failure.
        if (currentLock.lockoutUntilMillis > now) {
            return PinVerificationOutcome.LockedOut(
                currentLock.lockoutUntilMillis - now,
                currentLock.failedAttempts
            )
        }

        val cleanPin = pin.trim()
        // A badly formed PIN is rejected without counting as a failed attempt.
        if (!SecurityUtil.isValidAdminPinFormat(cleanPin)) {
            return PinVerificationOutcome.InvalidFormat
        }

        if (!supabaseClient.isConfigured()) {
            return PinVerificationOutcome.NetworkError("Supabase API key is not configured.")
        }

        val remoteResult = supabaseClient.verifyAdminPin(cleanPin)
        if (remoteResult.isSuccess) {
            val isValid = remoteResult.getOrDefault(false)
            if (isValid) {
                preferences.resetPinFailures()
                return PinVerificationOutcome.Success(cleanPin)
            } else {
                val updatedLock = preferences.recordFailedPinAttempt()
                // Time is read again after recording the failure because that call may start a new
                // lockout; a lockout time already in the past gives 0 rather than a negative wait.
                val msLeft = (updatedLock.lockoutUntilMillis - System.currentTimeMillis()).coerceAtLeast(0L)
                // Remaining tries count down from 3 and never go below zero, so 2 failures leave 1
                // and 5 leave 0.
                return PinVerificationOutcome.Incorrect(
                    updatedLock.failedAttempts,
                    Math.max(0, 3 - updatedLock.failedAttempts),
                    msLeft
                )
            }
        } else {
            // Server or transport errors leave the failure count unchanged.
            val errorMsg = remoteResult.exceptionOrNull()?.message ?: "Could not verify passcode with server"
            return PinVerificationOutcome.NetworkError(errorMsg)
        }
    }

    /**
     * Normalizes the avatar link (an empty link is sent as empty), updates it on the server
     * with the channel passcode and stores the returned URL locally on success.
     */
    override suspend fun updateChannelAvatar(
        channelId: String,
        passcode: String,
        avatarUrl: String
    ): Result<String> {
        val trimmed = avatarUrl.trim()
        val url = when {
            // An empty link skips normalization and is sent as an empty string.
            trimmed.isEmpty() -> ""
            else ->
                LinkExtractor.normalizeImageUrl(trimmed)
                    ?: return Result.failure(IllegalArgumentException("Enter a valid https:// image link"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        // The link is stored locally only on success, using the URL the server returns.
        return supabaseClient
            .channelUpdateAvatar(
                channelId,
                passcode,
                url
            )
            .onSuccess { dao.updateChannelAvatarUrl(channelId, it) }
    }
}
