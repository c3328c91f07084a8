package com.example.data.model

import java.util.UUID

/**
 * Defaults are evaluated per construction, so each new post gets a fresh id and timestamp.
 */
data class PostEntity(
    val id: String = UUID.randomUUID().toString(),
    val channelId: String = "wohchat",
    val message: String,
    val createdAt: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val isBookmarked: Boolean = false,
    val userReaction: String? = null
)
