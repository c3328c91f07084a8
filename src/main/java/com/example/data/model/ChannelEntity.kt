package com.example.data.model

/**
 * createdAt is set at construction time and is part of equality, so otherwise identical entities
 * built in different milliseconds are not equal.
 */
data class ChannelEntity(
    val id: String,
    val username: String,
    val name: String,
    val description: String = "",
    val followerCount: Long = 0L,
    val isVerified: Boolean = true,
    val isFollowed: Boolean = false,
    val isMuted: Boolean = false,
    val avatarUrl: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val DEFAULT_CHANNEL_ID = "wohchat"
        const val DEFAULT_CHANNEL_USERNAME = "wohchat"

        /**
         * Builds a new instance on each call, already followed and unmuted.
         */
        fun defaultPrimary(): ChannelEntity {
            return ChannelEntity(
                id = DEFAULT_CHANNEL_ID,
                username = DEFAULT_CHANNEL_USERNAME,
                name = "WohChat",
                description = "Official broadcast channel on WohChat.",
                followerCount = 0L,
                isVerified = true,
                isFollowed = true,
                isMuted = false
            )
        }
    }
}
