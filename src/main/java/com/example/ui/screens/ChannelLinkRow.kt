/*
 * Draws one row with a channel link followed by copy and share buttons, as a composable function
 * object built from the link text, an Android context and the channel. Copying puts the raw link
 * on the system clipboard, while sharing sends text built from the channel's name and username
 * through a system chooser.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.ChannelEntity
import com.example.util.LinkExtractor

internal class ChannelLinkRow(private val channelLink: String, private val context: Context,
    private val channel: ChannelEntity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(modifier=Modifier.fillMaxWidth().padding(start=10.dp, top=2.dp,
                end=4.dp, bottom=2.dp), horizontalArrangement=Arrangement.Start,
                verticalAlignment=Alignment.CenterVertically) {
            // Weight 1 gives the text only the width left after the two 36 dp buttons, and one
            // ellipsized line stops a long link from pushing them off the row.
            Text(text=channelLink, modifier=Modifier.weight(1.0f),
                    color=MaterialTheme.colorScheme.onSurfaceVariant, overflow=TextOverflow.Ellipsis,
                    maxLines=1, style=MaterialTheme.typography.labelSmall)
            // Copies the exact link string as labelled plain text, replacing the clipboard's
            // current primary clip.
            IconButton(onClick={
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                        as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("Channel Link", channelLink))
            }, modifier=Modifier.size(36.dp)) {
                Icon(Icons.Default.ContentCopy, contentDescription=null)
            }
            IconButton(onClick={
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The shared text is built from the channel's name and username, not from the
                    // displayed link string.
                    putExtra(Intent.EXTRA_TEXT, LinkExtractor.buildAppInviteText(channel.name,
                            channel.username))
                }
                runCatching {
                    // runCatching swallows any failure to start the chooser, such as no activity
                    // being available, so the tap does nothing instead of crashing.
                    context.startActivity(Intent.createChooser(intent, "Share Channel Link"))
                }
            }, modifier=Modifier.size(36.dp)) {
                Icon(Icons.Default.Share, contentDescription=null)
            }
        }
    }
}
