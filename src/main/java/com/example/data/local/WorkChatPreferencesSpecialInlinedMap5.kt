package com.example.data.local

class WorkChatPreferencesSpecialInlinedMap5(private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : kotlinx.coroutines.flow.Flow<LockoutState> {
  public override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<LockoutState>) {
    // Every upstream Preferences snapshot produces exactly one LockoutState, none filtered.
    upstream.collect(WorkChatPreferencesSpecialInlinedMap5Collector(collector))
  }
}
