package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemePreferenceCollector(private val collector: FlowCollector<ThemePreference>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // A missing key reads as SYSTEM's own name, so valueOf succeeds without reaching the catch.
    val storedName: String = value[WorkChatPreferences.Keys.THEME_MODE] ?: ThemePreference.SYSTEM.name
    // Unknown stored values fall back to the system theme
    val preference: ThemePreference = try {
      // valueOf matches names exactly, including letter case.
      ThemePreference.valueOf(storedName)
    } catch (e: Throwable) {
      ThemePreference.SYSTEM
    }
    collector.emit(preference)
  }
}
