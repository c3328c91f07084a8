package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkChatPreferencesSpecialInlinedMap3Collector(private val collector: FlowCollector<ThemePreference>, private val preferences: WorkChatPreferences) : FlowCollector<Preferences> {
  public override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    val p: androidx.datastore.preferences.core.Preferences = value
    // A missing key reads as SYSTEM's own name, so valueOf succeeds without reaching the catch.
    val strVal: kotlin.String = p[WorkChatPreferences.Keys.THEME_MODE] ?: ThemePreference.SYSTEM.name
    // Unknown stored values fall back to the system theme
    val preference: ThemePreference = try {
      // valueOf matches names exactly, including letter case.
      ThemePreference.valueOf(strVal)
    } catch (e: kotlin.Throwable) {
      ThemePreference.SYSTEM
    }
    collector.emit(preference)
  }
}
