/*
 * Lists the possible results of a PIN check as a sealed set, so an exhaustive when must handle
 * success, a wrong PIN, lockout, bad format and network failure.
 */
package com.example.data.repository

sealed interface PinVerificationOutcome {
    data class Success(val verifiedPin: String) : PinVerificationOutcome

    data class Incorrect(
        val failedAttempts: Int,
        val remainingAttemptsBeforeLock: Int,
        val lockoutMillis: Long,
    ) : PinVerificationOutcome

    data class LockedOut(val remainingMillis: Long, val failedAttempts: Int) : PinVerificationOutcome

    data object InvalidFormat : PinVerificationOutcome

    data class NetworkError(
        val message: String,
    ) : PinVerificationOutcome
}
