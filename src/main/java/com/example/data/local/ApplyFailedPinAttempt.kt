package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.util.SecurityUtil

/** A wrong PIN was entered: bump the failure count and (re)compute the lockout window. */
internal fun applyFailedPinAttempt(prefs: MutablePreferences): LockoutState {
    // A missing counter counts as 0, so the first failure stores 1.
    val nextAttempts = (prefs[WorkChatPreferences.Keys.FAILED_PIN_ATTEMPTS] ?: 0) + 1
    val lockoutMs = SecurityUtil.lockoutDurationMillis(nextAttempts)
    // A zero duration stores 0, meaning no lockout; 30000 ms puts it 30 s past now.
    val until = if (lockoutMs > 0L) System.currentTimeMillis() + lockoutMs else 0L
    prefs[WorkChatPreferences.Keys.FAILED_PIN_ATTEMPTS] = nextAttempts
    prefs[WorkChatPreferences.Keys.PIN_LOCKOUT_UNTIL] = until
    return LockoutState(nextAttempts, until)
}
