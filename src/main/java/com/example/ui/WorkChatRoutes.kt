/*
 * Holds the navigation route strings; CHANNEL_STREAM is a pattern that channelRoute fills with a
 * concrete id, e.g. "42" gives "channel/42".
 */
package com.example.ui

// ─────────────────────────────────────────────────────────────────────────────
// NAVIGATION ROUTE CONSTANTS
// ─────────────────────────────────────────────────────────────────────────────
object WorkChatRoutes {
    const val UPDATES       = "updates"
    const val EXPLORE       = "explore"
    const val SETTINGS      = "settings"
    /**
     * Must keep the same channel/ prefix as channelRoute, or built routes won't match this
     * pattern.
     */
    const val CHANNEL_STREAM = "channel/{channelId}"
    const val ADMIN_CONSOLE = "admin_console"

    // Builder for dynamic channel routes
    fun channelRoute(channelId: String) = "channel/$channelId"
}
