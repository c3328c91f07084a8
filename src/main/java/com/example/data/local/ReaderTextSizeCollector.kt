package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReaderTextSizeCollector(private val collector: FlowCollector<ReaderTextSize>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // A missing key reads as STANDARD's own name, so valueOf succeeds without reaching the catch.
    val storedName: String = value[WorkChatPreferences.Keys.READER_TEXT_SIZE] ?: ReaderTextSize.STANDARD.name
    // Unknown stored values fall back to the standard text size
    val size: ReaderTextSize = try {
      // valueOf matches names exactly, including letter case.
      ReaderTextSize.valueOf(storedName)
    } catch (e: Throwable) {
      ReaderTextSize.STANDARD
    }
    collector.emit(size)
  }
}
