/*
 * Exposes a Preferences flow as a Boolean flow of the notifications flag, with
 * NotificationsEnabledCollector mapping each snapshot so an unset key reads as enabled.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotificationsEnabledFlow(
    private val delegate: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        delegate.collect(NotificationsEnabledCollector(collector))
    }
}
