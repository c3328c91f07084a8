package com.example.ui

import com.example.data.model.ChannelEntity

/**
 * Flips a channel's "followed" flag and notifies the user with a confirmation
 * message. The repository's result is not checked.
 */
internal suspend fun toggleFollowChannelAndNotify(channel: ChannelEntity, model: WorkChatViewModel) {
    // The flip is based on the caller's snapshot; a stale channel writes the state already stored.
    val newValue = !channel.isFollowed
    model.repository.setChannelFollowed(channel.id, newValue)
    // The message is sent only after setChannelFollowed returns; if it throws, none is shown.
    model._events.emit(
        UiEvent.ShowMessage(
            if (newValue) "Following ${channel.name}" else "Unfollowed ${channel.name}"
        )
    )
}
