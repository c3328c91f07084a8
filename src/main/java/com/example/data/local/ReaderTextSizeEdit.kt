/*
 * Edit block that stores the reader text size under READER_TEXT_SIZE as its name string.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class ReaderTextSizeEdit(
    private val size: ReaderTextSize,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[WorkChatPreferences.Keys.READER_TEXT_SIZE] = size.name
    }
}
