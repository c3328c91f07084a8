/*
 * Declares a closed set of UI events, so a when over UiEvent can cover every case without an else
 * branch.
 */
package com.example.ui

// ═══════════════════════════════════════════════════════════════════════════
// STRONGLY-TYPED UI EVENTS
// ═══════════════════════════════════════════════════════════════════════════
sealed interface UiEvent {
    data class ShowMessage(val text: String) : UiEvent
    data class NavigateToChannel(val channelId: String) : UiEvent
    data class ChannelAdminUnlocked(val channelId: String) : UiEvent
    data object AdminUnlocked : UiEvent
}
