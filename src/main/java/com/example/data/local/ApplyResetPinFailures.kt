package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Clear the PIN failure counter and lockout window. */
internal fun applyResetPinFailures(prefs: MutablePreferences) {
    // The 0 lockout value matches the no-lockout value that applyFailedPinAttempt stores.
    prefs[WorkChatPreferences.Keys.FAILED_PIN_ATTEMPTS] = 0
    prefs[WorkChatPreferences.Keys.PIN_LOCKOUT_UNTIL] = 0L
}
