/*
 * Click handler that records which channel was chosen for avatar editing by storing it in shared
 * Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ChannelEntity

private class ChannelAvatarEditAction(private val channel: ChannelEntity,
    private val channelForAvatarEdit: MutableState<ChannelEntity?>) : () -> Unit {
    /**
     * @return Unit
     */
    override fun invoke(): Unit {
        channelForAvatarEdit.value = channel
    }
}
