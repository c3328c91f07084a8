/*
 * Wraps one Preferences DataStore holding app settings, PIN lockout counters, the install identity
 * and cached config. All reads go through safeData, whose catch hands read errors to
 * emitEmptyOnIoFailure, and the exposed flows wrap it in small mapping classes. Writes call edit
 * on the same store inside runCatching, so a failed read or write is swallowed and callers get
 * fallback values instead of exceptions.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.model.AppConfigState
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * A top-level preferencesDataStore delegate gives one shared DataStore per process for this file
 * name, which every method below edits; a corrupt file is replaced rather than failing reads.
 */
internal val Context.wohChatDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "wohchat_preferences",
    corruptionHandler = ReplaceFileCorruptionHandler(
        produceNewData = {
            // If corrupt, clear the DataStore to default empty preferences
            emptyPreferences()
        }
    )
)

class WorkChatPreferences(private val context: Context) {
    // Every flow and one-shot read below shares this caught stream, so upstream read errors go to
    // emitEmptyOnIoFailure instead of reaching callers.
    private val safeData = context.wohChatDataStore.data.catch { exception -> emitEmptyOnIoFailure(exception) }

    // The string names are the on-disk keys; renaming one leaves earlier stored values unread, and
    // readers then see their fallbacks.
    internal object Keys {
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val CHANNEL_MUTED = booleanPreferencesKey("channel_muted")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val FAILED_PIN_ATTEMPTS = intPreferencesKey("failed_pin_attempts")
        val PIN_LOCKOUT_UNTIL = longPreferencesKey("pin_lockout_until")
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

    val notificationsEnabled: Flow<Boolean> = NotificationsEnabledFlow(safeData)

    val channelMuted: Flow<Boolean> = ChannelMutedFlow(safeData)

    val themePreference: Flow<ThemePreference> = ThemePreferenceFlow(safeData)

    /**
     * Any value other than a ReaderTextSize name, including a missing key, gives STANDARD.
     */
    val readerTextSize: Flow<ReaderTextSize> = ReaderTextSizeFlow(safeData)

    val lockoutState: Flow<LockoutState> = LockoutStateFlow(safeData)

    // Emits one AppConfigState per Preferences snapshot; AppConfigStateCollector supplies the
    // fallback for each missing key.
    val cachedConfig: Flow<AppConfigState> = AppConfigStateFlow(safeData)

    // Returns early when the first read fails or FRESH_START_V4_DONE is already true; otherwise it
    // edits, and any edit failure is swallowed.
    suspend fun ensureFreshStartReset() {
        val preferences = runCatching { safeData.first() }.getOrNull() ?: return
        if (preferences[Keys.FRESH_START_V4_DONE] == true) return

        runCatching {
            context.wohChatDataStore.edit { preferences ->
                applyFreshStartReset(preferences)
                // Written after applyFreshStartReset, so these two values win over whatever it put
                // for the same keys.
                preferences[Keys.NOTIFICATIONS_ENABLED] = true
                preferences[Keys.CHANNEL_MUTED] = false
            }
        }
    }

    suspend fun getOrCreateInstallId(): String {
        // A read failure, a missing key or a blank string all count as no ID, so any of them leads
        // to a new random UUID.
        val existing = runCatching { safeData.first()[Keys.INSTALL_ID] }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        if (existing != null) return existing

        val newId = UUID.randomUUID().toString()
        runCatching {
            context.wohChatDataStore.edit { prefs -> applyInstallId(prefs, newId) }
        }
        return newId
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        runCatching {
            context.wohChatDataStore.edit(NotificationsEnabledEdit(enabled))
        }
    }

    suspend fun setChannelMuted(muted: Boolean) {
        runCatching {
            context.wohChatDataStore.edit { preferences -> applyChannelMuted(preferences, muted) }
        }
    }

    suspend fun setThemePreference(theme: ThemePreference) {
        runCatching {
            context.wohChatDataStore.edit(ThemePreferenceEdit(theme))
        }
    }

    suspend fun setReaderTextSize(size: ReaderTextSize) {
        runCatching {
            context.wohChatDataStore.edit(ReaderTextSizeEdit(size))
        }
    }

    // A read failure and a missing key both give false.
    suspend fun isFollowerRegistered(): Boolean {
        return runCatching { safeData.first()[Keys.FOLLOWER_REGISTERED] }.getOrNull() ?: false
    }

    suspend fun markFollowerRegistered(updatedFollowerCount: Long? = null) {
        runCatching {
            context.wohChatDataStore.edit { preferences -> applyFollowerRegistered(preferences, updatedFollowerCount) }
        }
    }

    // syncedAt defaults to wall-clock milliseconds at the moment of the call, so callers can pass
    // another time instead.
    suspend fun saveAppConfig(minVersionCode: Int, updateUrl: String, followerCount: Long, syncedAt: Long = System.currentTimeMillis()) {
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                applyAppConfig(preferences, minVersionCode, updateUrl, followerCount, syncedAt)
            }
        }
    }

    // Same fallback as isFollowerRegistered: a read failure or a missing key gives false.
    suspend fun isInitialSyncSeeded(): Boolean {
        return runCatching { safeData.first()[Keys.INITIAL_SYNC_SEEDED] }.getOrNull() ?: false
    }

    suspend fun markInitialSyncSeeded() {
        runCatching {
            context.wohChatDataStore.edit { preferences -> applyInitialSyncSeeded(preferences) }
        }
    }

    suspend fun getLockoutStateSnapshot(): LockoutState {
        // An unreadable store yields LockoutState(); otherwise missing counters read as 0 attempts
        // and a 0L lockout end.
        val preferences = runCatching { safeData.first() }.getOrNull() ?: return LockoutState()
        return LockoutState(
            failedAttempts = preferences[Keys.FAILED_PIN_ATTEMPTS] ?: 0,
            lockoutUntilMillis = preferences[Keys.PIN_LOCKOUT_UNTIL] ?: 0L
        )
    }

    suspend fun recordFailedPinAttempt(): LockoutState {
        // Starts as LockoutState() and is replaced from inside the edit transform; if the edit
        // throws, runCatching hides it and this default is returned.
        var updatedState = LockoutState()
        runCatching {
            context.wohChatDataStore.edit { preferences ->
                // Counts this failure and starts the lockout once the count passes the limit.
                updatedState = applyFailedPinAttempt(preferences)
            }
        }
        return updatedState
    }

    suspend fun resetPinFailures() {
        runCatching {
            context.wohChatDataStore.edit { preferences -> applyResetPinFailures(preferences) }
        }
    }
}
