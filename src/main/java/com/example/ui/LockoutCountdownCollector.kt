package com.example.ui

import com.example.data.local.LockoutState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

/**
 * Runs the live countdown that keeps `lockoutRemainingSeconds` fresh during a
 * lockout. For each collected [LockoutState] it recomputes the remaining time
 * (rounded up to whole seconds) every second and sets it to zero once the
 * lockout expires.
 */
internal class LockoutCountdownCollector(
    private val scope: CoroutineScope,
    private val model: WorkChatViewModel
) : FlowCollector<LockoutState> {
    override suspend fun emit(value: LockoutState) {
        // Each collected state runs its own loop; it stops when the scope is cancelled or the
        // lockout ends, and emit only returns then.
        while (scope.isActive) {
            val remaining = value.lockoutUntilMillis - System.currentTimeMillis()
            if (remaining <= 0L) {
                model._lockoutRemainingSeconds.value = 0L
                break
            }
            // Rounds up, so 1500 ms shows 2 and 1 ms shows 1: it never shows zero while still
            // locked.
            model._lockoutRemainingSeconds.value = (remaining + 999L) / 1000L
            delay(1000L)
        }
    }
}
