package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the fetched app config; clamps versionCode to ≥1, trims the update URL and clamps the follower count to ≥0. */
internal fun applyAppConfig(
    prefs: MutablePreferences,
    minVersionCode: Int,
    updateUrl: String,
    followerCount: Long,
    syncedAtMillis: Long,
) {
    // Values below 1 are raised to 1, so 0 or -5 both store 1.
    prefs[WorkChatPreferences.Keys.MIN_VERSION_CODE] = minVersionCode.coerceAtLeast(1)
    prefs[WorkChatPreferences.Keys.UPDATE_URL] = updateUrl.trim()
    // A negative count stores 0; syncedAtMillis below is stored without clamping.
    prefs[WorkChatPreferences.Keys.FOLLOWER_COUNT] = followerCount.coerceAtLeast(0L)
    prefs[WorkChatPreferences.Keys.LAST_SYNCED_AT] = syncedAtMillis
}
