package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkChatPreferencesSpecialInlinedMap4Collector(private val collector: FlowCollector<ReaderTextSize>, private val preferences: WorkChatPreferences) : FlowCollector<Preferences> {
  public override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    val p: androidx.datastore.preferences.core.Preferences = value
    // A missing key reads as STANDARD's own name, so valueOf succeeds without reaching the catch.
    val strVal: kotlin.String = p[WorkChatPreferences.Keys.READER_TEXT_SIZE] ?: ReaderTextSize.STANDARD.name
    // Unknown stored values fall back to the standard text size
    val size: ReaderTextSize = try {
      // valueOf matches names exactly, including letter case.
      ReaderTextSize.valueOf(strVal)
    } catch (e: kotlin.Throwable) {
      ReaderTextSize.STANDARD
    }
    collector.emit(size)
  }
}
