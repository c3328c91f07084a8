package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * On an [IOException] while reading prefs, emit an empty snapshot (defaults apply) instead of
 * failing; any other error is rethrown.
 */
internal suspend fun FlowCollector<Preferences>.emitEmptyOnIoFailure(cause: Throwable) {
    // Only I/O failures are absorbed so collectors see defaults; any other error still reaches the
    // collector.
    if (cause is IOException) emit(emptyPreferences()) else throw cause
}
