package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LockoutStateCollector(private val collector: FlowCollector<LockoutState>) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Absent keys default to 0 and 0L, so an empty store still emits.
    val failedAttempts: Int = value[WorkChatPreferences.Keys.FAILED_PIN_ATTEMPTS] ?: 0
    val lockoutUntil: Long = value[WorkChatPreferences.Keys.PIN_LOCKOUT_UNTIL] ?: 0L
    // Both fields come from one snapshot, never from different writes.
    collector.emit(LockoutState(failedAttempts, lockoutUntil))
  }
}
