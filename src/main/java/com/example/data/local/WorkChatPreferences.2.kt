package com.example.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.data.model.AppConfigState
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class WorkChatPreferences(private val context: Context) {
    /**
     * An IOException while reading falls back to empty preferences, so every flow below emits its
     * defaults. Any other exception still reaches the collector.
     */
    private val safeData = context.wohChatDataStore.data.catch { exception ->
        if (exception is IOException) {
            emit(emptyPreferences())
        } else {
            throw exception
        }
    }

    private object Keys {
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val CHANNEL_MUTED = booleanPreferencesKey("channel_muted")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val FAILED_PIN_ATTEMPTS = intPreferencesKey("failed_pin_attempts")
        val PIN_LOCKOUT_UNTIL = longPreferencesKey("pin_lockout_until")
        /**
         * Renaming any key string leaves values already stored under the old name unread.
         */
        val FRESH_START_V4_DONE = booleanPreferencesKey("fresh_start_v4_done")
        /** Stable anonymous installation identifier generated locally on first request. */
        val INSTALL_ID = stringPreferencesKey("anonymous_install_id")
        val FOLLOWER_REGISTERED = booleanPreferencesKey("follower_registered_v4")
        val FOLLOWER_COUNT = longPreferencesKey("cached_follower_count")
        val MIN_VERSION_CODE = intPreferencesKey("cached_min_version_code")
        val UPDATE_URL = stringPreferencesKey("cached_update_url")
        val LAST_SYNCED_AT = longPreferencesKey("last_synced_at")
        val INITIAL_SYNC_SEEDED = booleanPreferencesKey("initial_sync_seeded_v1")
        val READER_TEXT_SIZE = stringPreferencesKey("reader_text_size")
    }

    /**
     * Notifications count as enabled until they are explicitly turned off.
     */
    val notificationsEnabled: Flow<Boolean> = safeData.map { preferences ->
        preferences[Keys.NOTIFICATIONS_ENABLED] ?: true
    }

    val channelMuted: Flow<Boolean> = safeData.map { preferences ->
        preferences[Keys.CHANNEL_MUTED] ?: false
    }

    /**
     * Only the exact strings "DARK" and "LIGHT" match; anything else, including a missing key,
     * gives SYSTEM. The setter stores enum names, so these strings must stay equal to them.
     */
    val themePreference: Flow<ThemePreference> = safeData.map { preferences ->
        when (preferences[Keys.THEME_MODE]) {
            "DARK" -> ThemePreference.DARK
            "LIGHT" -> ThemePreference.LIGHT
            else -> ThemePreference.SYSTEM
        }
    }

    /**
     * Any value other than "SMALL" or "LARGE", including a missing key, gives MEDIUM.
     */
    val readerTextSize: Flow<ReaderTextSize> = safeData.map { preferences ->
        when (preferences[Keys.READER_TEXT_SIZE]) {
            "SMALL" -> ReaderTextSize.SMALL
            "LARGE" -> ReaderTextSize.LARGE
            else -> ReaderTextSize.MEDIUM
        }
    }

    val lockoutState: Flow<LockoutState> = safeData.map { preferences ->
        LockoutState(
            attemptsLeft = preferences[Keys.FAILED_PIN_ATTEMPTS] ?: 0,
            lockoutUntilEpochMs = preferences[Keys.PIN_LOCKOUT_UNTIL] ?: 0L
        )
    }

    val cachedConfig: Flow<AppConfigState> = safeData.map { preferences ->
        AppConfigState(
            minVersionCode = preferences[Keys.MIN_VERSION_CODE] ?: 0,
            updateUrl = preferences[Keys.UPDATE_URL] ?: "https://play.google.com/store/apps/details?id=com.example.wngofal",
            followerCount = preferences[Keys.FOLLOWER_COUNT] ?: 0L,
            lastSyncedAt = preferences[Keys.LAST_SYNCED_AT] ?: 0L
        )
    }

    suspend fun ensureFreshStartReset() {
        // If the store can't be read, the reset is skipped. The flag stays unset, so the next call
        // tries again.
        val preferences = runCatching { safeData.first() }.getOrNull() ?: return
        // The done flag is written in the same edit as the reset values, so they are stored
        // together or not at all. After one successful edit, this returns early on every call.
        if (preferences[Keys.FRESH_START_V4_DONE] == true) return

        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.FRESH_START_V4_DONE] = true
                preferences[Keys.NOTIFICATIONS_ENABLED] = true
                preferences[Keys.CHANNEL_MUTED] = false
            }
        }
    }

    suspend fun getOrCreateInstallId(): String {
        // A blank stored id is treated as absent and replaced with a new one.
        val existing = runCatching { safeData.first()[Keys.INSTALL_ID] }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        if (existing != null) return existing

        val newId = UUID.randomUUID().toString()
        // A failed write is ignored, so the id returned now may not be the one a later call reads
        // back.
        runCatching {
            context.wohChatDataStore.edit { prefs ->
                prefs[Keys.INSTALL_ID] = newId
            }
        }
        return newId
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        // Write failures are swallowed here and in the other setters. The flows then keep emitting
        // the previously stored value.
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.NOTIFICATIONS_ENABLED] = enabled
            }
        }
    }

    suspend fun setChannelMuted(muted: Boolean) {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.CHANNEL_MUTED] = muted
            }
        }
    }

    suspend fun setThemePreference(theme: ThemePreference) {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.THEME_MODE] = theme.name
            }
        }
    }

    suspend fun setReaderTextSize(size: ReaderTextSize) {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.READER_TEXT_SIZE] = size.name
            }
        }
    }

    suspend fun isFollowerRegistered(): Boolean {
        return runCatching { safeData.first()[Keys.FOLLOWER_REGISTERED] }.getOrNull() ?: false
    }

    suspend fun markFollowerRegistered(updatedFollowerCount: Long? = null) {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.FOLLOWER_REGISTERED] = true
                // A null, zero or negative count leaves the cached count as it was. For example, 0
                // keeps a stored 42.
                if (updatedFollowerCount != null && updatedFollowerCount > 0L) {
                    preferences[Keys.FOLLOWER_COUNT] = updatedFollowerCount
                }
            }
        }
    }

    suspend fun saveAppConfig(minVersionCode: Int, updateUrl: String, followerCount: Long, syncedAt: Long = System.currentTimeMillis()) {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.MIN_VERSION_CODE] = minVersionCode
                preferences[Keys.UPDATE_URL] = updateUrl
                // A non-positive count keeps the last cached value, while the other three fields
                // are always overwritten.
                if (followerCount > 0) {
                    preferences[Keys.FOLLOWER_COUNT] = followerCount
                }
                preferences[Keys.LAST_SYNCED_AT] = syncedAt
            }
        }
    }

    suspend fun isInitialSyncSeeded(): Boolean {
        return runCatching { safeData.first()[Keys.INITIAL_SYNC_SEEDED] }.getOrNull() ?: false
    }

    suspend fun markInitialSyncSeeded() {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.INITIAL_SYNC_SEEDED] = true
            }
        }
    }

    suspend fun getLockoutStateSnapshot(): LockoutState {
        // An unreadable store yields the default LockoutState instead of throwing.
        val preferences = runCatching { safeData.first() }.getOrNull() ?: return LockoutState()
        return LockoutState(
            attemptsLeft = preferences[Keys.FAILED_PIN_ATTEMPTS] ?: 0,
            lockoutUntilEpochMs = preferences[Keys.PIN_LOCKOUT_UNTIL] ?: 0L
        )
    }

    suspend fun recordFailedPinAttempt(): LockoutState {
        // Returned unchanged as the default LockoutState when the edit throws.
        var updatedState = LockoutState()
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                val currentAttempts = preferences[Keys.FAILED_PIN_ATTEMPTS] ?: 0
                // A missing count is treated as 0, so the first failure stores 1, and a stored 2
                // becomes 3.
                val newAttempts = currentAttempts + 1
                preferences[Keys.FAILED_PIN_ATTEMPTS] = newAttempts
                // Read back inside the same edit, so it includes this increment together with
                // whatever lockout time is already stored.
                updatedState = LockoutState(
                    attemptsLeft = preferences[Keys.FAILED_PIN_ATTEMPTS] ?: 0,
                    lockoutUntilEpochMs = preferences[Keys.PIN_LOCKOUT_UNTIL] ?: 0L
                )
            }
        }
        return updatedState
    }

    suspend fun resetPinFailures() {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                preferences[Keys.FAILED_PIN_ATTEMPTS] = 0
                preferences[Keys.PIN_LOCKOUT_UNTIL] = 0L
            }
        }
    }
}
