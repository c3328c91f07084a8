package com.example.data.local

class WorkChatPreferencesSpecialInlinedMap4(private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>, private val preferences: WorkChatPreferences) : kotlinx.coroutines.flow.Flow<ReaderTextSize> {
  public override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ReaderTextSize>) {
    // Each collect restarts upstream; every Preferences snapshot yields exactly one
    // ReaderTextSize, none filtered.
    upstream.collect(WorkChatPreferencesSpecialInlinedMap4Collector(collector, preferences))
  }
}
