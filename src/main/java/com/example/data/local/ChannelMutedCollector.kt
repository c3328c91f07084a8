/*
 * Turns each Preferences snapshot into the channel-muted flag and passes it to the wrapped
 * collector.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ChannelMutedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as not muted.
        collector.emit(value[WorkChatPreferences.Keys.CHANNEL_MUTED] ?: false)
    }
}
