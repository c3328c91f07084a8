package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemePreferenceFlow(private val upstream: Flow<Preferences>) : Flow<ThemePreference> {
  override suspend fun collect(collector: FlowCollector<ThemePreference>) {
    // Each collect restarts upstream; every Preferences snapshot yields exactly one
    // ThemePreference, none filtered.
    upstream.collect(ThemePreferenceCollector(collector))
  }
}
