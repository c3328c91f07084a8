package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Persist whether the channel is muted. */
internal fun applyChannelMuted(prefs: MutablePreferences, muted: Boolean) {
    // False is written explicitly, replacing the previous value, rather than removing the key.
    prefs[WorkChatPreferences.Keys.CHANNEL_MUTED] = muted
}
