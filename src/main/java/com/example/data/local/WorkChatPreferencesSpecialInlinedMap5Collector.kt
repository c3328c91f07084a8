package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkChatPreferencesSpecialInlinedMap5Collector(private val collector: FlowCollector<LockoutState>) : FlowCollector<Preferences> {
  public override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
    val p: androidx.datastore.preferences.core.Preferences = value
    // Absent keys default to 0 and 0L, so an empty store still emits.
    val failedAttempts: kotlin.Int = p[WorkChatPreferences.Keys.FAILED_PIN_ATTEMPTS] ?: 0
    val lockoutUntil: kotlin.Long = p[WorkChatPreferences.Keys.PIN_LOCKOUT_UNTIL] ?: 0L
    // Both fields come from one snapshot, never from different writes.
    collector.emit(LockoutState(failedAttempts, lockoutUntil))
  }
}
