/*
 * Room entity for the channels table, keyed by id, with a companion that builds the default
 * primary channel.
 */
package com.example.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * isFollowed and isMuted are stored in columns named followed and muted; the createdAt default is
 * taken when each instance is constructed.
 */
@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val id: String,
    val username: String,
    val name: String,
    val description: String = "",
    val followerCount: Long = 0L,
    val isVerified: Boolean = true,
    @ColumnInfo(name = "followed") val isFollowed: Boolean = false,
    @ColumnInfo(name = "muted") val isMuted: Boolean = false,
    val avatarUrl: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val unreadCount: Int = 0
) {
    companion object {
        const val DEFAULT_CHANNEL_ID = "wohchat"
        const val DEFAULT_CHANNEL_USERNAME = "wohchat"

        /**
         * Returns a new instance on each call, already followed and unmuted, with id and username
         * both set to the constants above.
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
