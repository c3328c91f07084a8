/*
 * Draws a channel's avatar and lets the user edit it. ChannelAvatar always paints a coloured
 * circle with an initial and, for a non-blank link, lays a loaded image over it. The dialog keeps
 * the typed link as state and runs it through LinkExtractor.normalizeImageUrl on each change. It
 * previews the result with ChannelAvatar, then passes either the normalized link or "" to its
 * caller before dismissing.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.ChannelEntity
import com.example.util.LinkExtractor

/**
 * Palette indexed by a hash of the username, so a channel keeps the same colour across screens and
 * launches.
 */
private val AvatarColors = listOf(
    Color(0xFF0066FF),
    Color(0xFF0284C7),
    Color(0xFF7C3AED),
    Color(0xFF059669),
    Color(0xFFD97706),
    Color(0xFFDB2777),
)

/**
 * The channel's initial on a circle whose colour follows the username. A non-blank [avatarUrl] is
 * loaded over it; while it loads, or if it fails, the initial stays visible.
 */
@Composable
fun ChannelAvatar(username: String, name: String, avatarUrl: String, size: Dp) {
    // First letter or digit of name, else of username, uppercased, else "#": name "  42 team"
    // gives "4"; name "--" with username "ops" gives "O".
    val initial = (name.firstOrNull { it.isLetterOrDigit() } ?: username.firstOrNull { it.isLetterOrDigit() })
        ?.uppercase() ?: "#"
    // floorMod keeps the index in 0..5 for negative hash codes, e.g. a hash of -7 picks index 5
    // where % would give -1; lowercasing gives "Ops" and "ops" the same colour.
    val color = AvatarColors[Math.floorMod(username.lowercase().hashCode(), AvatarColors.size)]
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        // Drawn before the image so a loaded picture covers it; the font scales with the avatar,
        // e.g. 44.dp gives 18.48sp.
        Text(
            text = initial,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = (size.value * 0.42f).sp
        )
        // matchParentSize fills the clipped circle without changing the box's measured size.
        if (avatarUrl.isNotBlank()) {
            AsyncImage(
                model = avatarUrl.trim(),
                contentDescription = "$name picture",
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        }
    }
}

/**
 * Sets or removes a channel's picture. [onUpdateAvatar] gets the normalized image link, or "" to
 * remove the picture; the dialog then calls [onDismiss] itself.
 */
@Composable
fun ChannelChangeAvatarDialog(
    channel: ChannelEntity,
    onDismiss: () -> Unit,
    onUpdateAvatar: (String) -> Unit
) {
    // Keyed on channel.id, so the field resets to the stored link when a different channel is
    // shown but keeps edits across recompositions.
    var avatarUrl by remember(channel.id) { mutableStateOf(channel.avatarUrl) }
    val trimmed = avatarUrl.trim()
    // "" removes the picture; null means the link was rejected.
    val normalized = remember(trimmed) {
        // Whitespace-only input trims to empty and so means removal rather than a rejected link.
        if (trimmed.isEmpty()) "" else LinkExtractor.normalizeImageUrl(trimmed)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Channel picture • @${channel.username}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // A rejected link previews as the plain initial.
                    ChannelAvatar(channel.username, channel.name, normalized ?: "", 44.dp)
                    OutlinedTextField(
                        value = avatarUrl,
                        onValueChange = { avatarUrl = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Picture URL") },
                        placeholder = { Text("https://") },
                        isError = normalized == null,
                        singleLine = true
                    )
                }
                Text(
                    "Leave empty to remove the picture.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onUpdateAvatar(normalized ?: return@Button)
                    onDismiss()
                },
                enabled = normalized != null
            ) { Text("Save") }
        },
        dismissButton = {
            Row {
                // Offered only when a picture is already stored, and it removes that picture
                // whatever is typed in the field.
                if (channel.avatarUrl.isNotBlank()) {
                    TextButton(onClick = {
                        onUpdateAvatar("")
                        onDismiss()
                    }) { Text("Remove") }
                }
                // Cancel closes without calling onUpdateAvatar, so typed edits are dropped.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    )
}
