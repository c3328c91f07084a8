/*
 * Edit block that stores the theme choice under THEME_MODE as its name string.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class ThemePreferenceEdit(
    private val theme: ThemePreference,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[WorkChatPreferences.Keys.THEME_MODE] = theme.name
    }
}
