/*
 * Holds cached app config; defaults match the collector's fallbacks for missing keys.
 */
package com.example.data.model

data class AppConfigState(
    val minVersionCode: Int = 1,
    val updateUrl: String = "",
    val followerCount: Long = 0L,
    val isSupabaseConfigured: Boolean = false,
    val lastSyncedAt: Long = 0L
)
