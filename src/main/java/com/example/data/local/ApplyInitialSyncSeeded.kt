package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Set the sticky [WorkChatPreferences.Keys.INITIAL_SYNC_SEEDED] flag, overwriting any previous value. */
internal fun applyInitialSyncSeeded(prefs: MutablePreferences) {
    // This function only ever writes true and never clears the flag.
    prefs[WorkChatPreferences.Keys.INITIAL_SYNC_SEEDED] = true
}
