package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * FRESH-START v4: zap the follower count to 0 AND clear the "already counted" flag, reset the stored
 * app config, and mark the reset as done.
 */
internal fun applyFreshStartReset(prefs: MutablePreferences) {
    // The count and the "already counted" flag are reset together, so this install can be counted
    // again.
    prefs[WorkChatPreferences.Keys.FOLLOWER_COUNT] = 0L
    prefs[WorkChatPreferences.Keys.FOLLOWER_REGISTERED] = false
    // 1 matches the lowest value applyAppConfig allows.
    prefs[WorkChatPreferences.Keys.MIN_VERSION_CODE] = 1
    prefs[WorkChatPreferences.Keys.UPDATE_URL] = ""
    prefs[WorkChatPreferences.Keys.LAST_SYNCED_AT] = 0L
    prefs[WorkChatPreferences.Keys.FRESH_START_V4_DONE] = true
}
