package com.example.data.local

class WorkChatPreferencesSpecialInlinedMap3(private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>, private val preferences: WorkChatPreferences) : kotlinx.coroutines.flow.Flow<ThemePreference> {
  public override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ThemePreference>) {
    // Each collect restarts upstream; every Preferences snapshot yields exactly one
    // ThemePreference, none filtered.
    upstream.collect(WorkChatPreferencesSpecialInlinedMap3Collector(collector, preferences))
  }
}
