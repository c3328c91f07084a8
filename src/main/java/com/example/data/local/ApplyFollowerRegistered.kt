package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Record that this install has been counted in the follower count. When an updated count is given
 * it's stored as well (never below 0).
 */
internal fun applyFollowerRegistered(prefs: MutablePreferences, updatedFollowerCount: Long?) {
    prefs[WorkChatPreferences.Keys.FOLLOWER_REGISTERED] = true
    if (updatedFollowerCount != null) {
        // A null count leaves the stored count untouched; -3 would be stored as 0.
        prefs[WorkChatPreferences.Keys.FOLLOWER_COUNT] = updatedFollowerCount.coerceAtLeast(0L)
    }
}
