package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LockoutStateFlow(private val upstream: Flow<Preferences>) : Flow<LockoutState> {
  override suspend fun collect(collector: FlowCollector<LockoutState>) {
    // Every upstream Preferences snapshot produces exactly one LockoutState, none filtered.
    upstream.collect(LockoutStateCollector(collector))
  }
}
