/*
 * Defines the Room row for the posts table. Defaults give a random UUID id, the default channel,
 * the current time, and a post that is unread, unbookmarked and has no reaction.
 */
package com.example.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * createdAt and isBookmarked are stored under the columns postedAt and bookmarked, so queries must
 * use those names.
 */
@Entity(tableName = "posts")
data class PostEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val channelId: String = ChannelEntity.DEFAULT_CHANNEL_ID,
    val message: String,
    @ColumnInfo(name = "postedAt") val createdAt: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    @ColumnInfo(name = "bookmarked") val isBookmarked: Boolean = false,
    val userReaction: String? = null
)
