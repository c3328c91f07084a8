package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore

/**
 * One store per name per process. A corrupt file is replaced with empty preferences, so every
 * reader falls back to its defaults.
 */
internal val Context.wohChatDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "wohchat_preferences",
    corruptionHandler = ReplaceFileCorruptionHandler(
        produceNewData = {
            // If corrupt, clear the DataStore to default empty preferences
            PreferencesFactory.createEmpty()
        }
    )
)
