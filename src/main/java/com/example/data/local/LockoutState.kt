/*
 * Holds a failed-attempt count and a lockout end time, both zero by default.
 */
package com.example.data.local

data class LockoutState(
    val failedAttempts: Int = 0,
    val lockoutUntilMillis: Long = 0L,
)
