/*
 * Writes the given notifications flag into MutablePreferences; its suspend (MutablePreferences) ->
 * Unit shape matches a DataStore edit transform.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class NotificationsEnabledEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[WorkChatPreferences.Keys.NOTIFICATIONS_ENABLED] = enabled
    }
}
