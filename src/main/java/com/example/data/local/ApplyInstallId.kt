package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Store the newly created install id. */
internal fun applyInstallId(prefs: MutablePreferences, installId: String) {
    // Overwrites any existing id and stores the string exactly as given.
    prefs[WorkChatPreferences.Keys.INSTALL_ID] = installId
}
