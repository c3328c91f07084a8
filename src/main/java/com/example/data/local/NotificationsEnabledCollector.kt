/*
 * Turns each Preferences snapshot into the notifications-enabled flag and passes it to the wrapped
 * collector, emitting one value per snapshot.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NotificationsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Notifications are on unless explicitly disabled.
        collector.emit(value[WorkChatPreferences.Keys.NOTIFICATIONS_ENABLED] ?: true)
    }
}
