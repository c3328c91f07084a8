/*
 * Click handler that marks a channel as pending deletion by storing it in a shared Compose state
 * holder.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ChannelEntity

private class ChannelDeleteAction(private val channel: ChannelEntity,
    private val channelToDelete: MutableState<ChannelEntity?>) : () -> Unit {
    /**
     * @return Unit
     */
    override fun invoke(): Unit {
        channelToDelete.value = channel
    }
}
