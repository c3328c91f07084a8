/*
 * Click handler that selects a channel for passcode reset through shared Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ChannelEntity

private class ChannelPasscodeResetAction(private val channel: ChannelEntity,
    private val resetPasscodeText: MutableState<String>,
    private val channelForPasscodeReset: MutableState<ChannelEntity?>) : () -> Unit {
    /**
     * @return Unit
     */
    override fun invoke(): Unit {
        // Clears the text first, so earlier input isn't carried over to the new channel.
        resetPasscodeText.value = ""
        channelForPasscodeReset.value = channel
    }
}
