package com.example.ui

import com.example.data.model.ChannelEntity

/**
 * Flips a channel's "muted" flag and notifies the user with a confirmation
 * message.
 */
internal suspend fun toggleChannelMutedAndNotify(channel: ChannelEntity, model: WorkChatViewModel) {
    // Based on the passed snapshot; a stale channel repeats the stored state instead of flipping
    // it.
    val newValue = !channel.isMuted
    model.repository.setChannelMuted(channel.id, newValue)
    // The message is sent only after setChannelMuted returns and names the channel from the
    // snapshot.
    model._events.emit(
        UiEvent.ShowMessage(
            if (newValue) "Alerts muted for ${channel.name}" else "Alerts enabled for ${channel.name}"
        )
    )
}
