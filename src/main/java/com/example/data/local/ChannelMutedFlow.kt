/*
 * Exposes a Preferences flow as a Boolean flow of the channel-muted flag, with
 * ChannelMutedCollector mapping each snapshot.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelMutedFlow(
    private val delegate: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        delegate.collect(ChannelMutedCollector(collector))
    }
}
