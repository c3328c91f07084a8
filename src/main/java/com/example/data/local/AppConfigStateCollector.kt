/*
 * Adapts a downstream AppConfigState collector so it can receive raw Preferences: each emitted
 * snapshot is mapped to one AppConfigState and forwarded immediately.
 */
package com.example.data.local

import com.example.data.model.AppConfigState
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AppConfigStateCollector(private val collector: FlowCollector<AppConfigState>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing keys fall back to the same values as AppConfigState's defaults, so empty
        // preferences yield a state equal to AppConfigState().
        val minVersionCode = value[WorkChatPreferences.Keys.MIN_VERSION_CODE] ?: 1
        val updateUrl = value[WorkChatPreferences.Keys.UPDATE_URL] ?: ""
        val followerCount = value[WorkChatPreferences.Keys.FOLLOWER_COUNT] ?: 0L
        val lastSynced = value[WorkChatPreferences.Keys.LAST_SYNCED_AT] ?: 0L
        
        collector.emit(
            AppConfigState(
                minVersionCode = minVersionCode,
                updateUrl = updateUrl,
                followerCount = followerCount,
                isSupabaseConfigured = false,
                lastSyncedAt = lastSynced
            )
        )
    }
}
