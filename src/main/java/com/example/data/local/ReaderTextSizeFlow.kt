package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReaderTextSizeFlow(private val upstream: Flow<Preferences>) : Flow<ReaderTextSize> {
  override suspend fun collect(collector: FlowCollector<ReaderTextSize>) {
    // Each collect restarts upstream; every Preferences snapshot yields exactly one
    // ReaderTextSize, none filtered.
    upstream.collect(ReaderTextSizeCollector(collector))
  }
}
