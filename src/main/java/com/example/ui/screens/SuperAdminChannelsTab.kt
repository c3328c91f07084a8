/*
 * Shows a super-admin screen with a form for creating a channel, followed by a list of every
 * existing channel with buttons to change its avatar, reset its passcode or delete it. The form's
 * input is normalized as it is typed and checked locally, and the create button stays disabled
 * until the checks pass. Each row button stores its channel in a nullable target state, and the
 * matching dialog is shown only while that target is non-null. Confirming a dialog calls the
 * caller's callback and then clears the target. All saving and deleting happens in the callbacks,
 * so this composable holds only form text and dialog targets.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.model.ChannelEntity
import com.example.ui.components.ChannelAvatar
import com.example.ui.components.ChannelChangeAvatarDialog
import com.example.util.LinkExtractor
import com.example.util.SecurityUtil

/**
 * Validates input only locally, and uniqueness of the username is not checked here. Every callback
 * receives already-trimmed or normalized values, and each returns Unit, so this screen never
 * learns whether an operation succeeded.
 */
@Composable
fun SuperAdminChannelsTab(
    channels: List<ChannelEntity>,
    onCreateChannel: (username: String, name: String, description: String, passcode: String, avatarUrl: String, isVerified: Boolean) -> Unit,
    onUpdateChannelAvatar: (channelId: String, newAvatarUrl: String) -> Unit,
    onResetChannelPasscode: (channelId: String, newPasscode: String) -> Unit,
    onDeleteChannel: (channelId: String) -> Unit
) {
    // The create-form fields are held with remember and kept across recompositions. Submitting
    // clears all of them except newVerified.
    var newUsername by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newDescription by remember { mutableStateOf("") }
    var newPasscode by remember { mutableStateOf("") }
    var newAvatarUrl by remember { mutableStateOf("") }
    // Starts as true and is not reset after a submit, so the switch keeps its last position for
    // the next channel.
    var newVerified by remember { mutableStateOf(true) }

    // Three independent dialog targets: a non-null value opens that dialog for that channel, and
    // setting it back to null closes it.
    var channelAvatarEditTarget by remember { mutableStateOf<ChannelEntity?>(null) }
    var channelPasscodeResetTarget by remember { mutableStateOf<ChannelEntity?>(null) }
    // One passcode buffer is shared by all resets. The row's Passcode button empties it before
    // opening, so an earlier entry never carries over to another channel.
    var resetPasscodeText by remember { mutableStateOf("") }
    var channelDeleteTarget by remember { mutableStateOf<ChannelEntity?>(null) }

    // The field already stores normalized text on each edit, and this keyed remember only
    // recomputes when that text changes.
    val normalizedNewUsername = remember(newUsername) {
        SecurityUtil.normalizeChannelUsername(newUsername)
    }
    // Recomputed on every recomposition and used both as the remember key below and in the field's
    // error check.
    val trimmedAvatarUrl = newAvatarUrl.trim()
    // Empty input means "no avatar"; null means the entered URL was rejected.
    val normalizedAvatar = remember(trimmedAvatarUrl) {
        // For example, "   " trims to empty and yields "", which shows no error and allows
        // creating. A non-empty URL that normalizeImageUrl rejects yields null, which marks the
        // field as an error and disables the button.
        if (trimmedAvatarUrl.isEmpty()) "" else LinkExtractor.normalizeImageUrl(trimmedAvatarUrl)
    }
    // The description is optional and the avatar may be empty, but the name must have a non-blank
    // character. A name of "  " keeps the button disabled. The passcode check runs on the
    // untrimmed text.
    val isCreateEnabled = SecurityUtil.isValidChannelUsername(normalizedNewUsername) &&
            newName.trim().isNotEmpty() &&
            SecurityUtil.isValidChannelPasscode(newPasscode) &&
            normalizedAvatar != null

    // The first item is the create form and the second is the count header, followed by one keyed
    // item per channel.
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Rounded.AddCircleOutline, null, tint = MaterialTheme.colorScheme.primary)
                        Text("Create Verified Channel", style = MaterialTheme.typography.titleMedium)
                    }
                    // The 13-character figure here and in the passcode labels is literal text. The
                    // real rule is whatever SecurityUtil.isValidChannelPasscode enforces.
                    Text(
                        "Assign a unique @username and a 13+ character passcode (letters, numbers, symbols; no emojis) for the channel admin.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The test tags on this form's username, name, passcode fields and submit
                    // button let UI tests find them.
                    OutlinedTextField(
                        value = newUsername,
                        onValueChange = { newUsername = SecurityUtil.normalizeChannelUsername(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("create_channel_username"),
                        label = { Text("Username") },
                        prefix = { Text("@") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("create_channel_name"),
                        label = { Text("Name") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = newDescription,
                        onValueChange = { newDescription = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Description") },
                        maxLines = 3
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The preview falls back to "preview" and "C" while the inputs are blank.
                        // It receives "" instead of a rejected URL, so only accepted avatar links
                        // reach it.
                        ChannelAvatar(
                            if (normalizedNewUsername.isBlank()) "preview" else normalizedNewUsername,
                            if (newName.isBlank()) "C" else newName,
                            normalizedAvatar ?: "",
                            44.dp
                        )
                        // The raw text is kept as typed so the user can keep editing. The error
                        // flag shows only when trimmed text is present but was rejected.
                        OutlinedTextField(
                            value = newAvatarUrl,
                            onValueChange = { newAvatarUrl = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Avatar URL") },
                            placeholder = { Text("https://") },
                            isError = trimmedAvatarUrl.isNotEmpty() && normalizedAvatar == null,
                            singleLine = true
                        )
                    }
                    // Each edit is filtered by stripEmojisAndControl and then cut to
                    // CHANNEL_PASSCODE_MAX_LENGTH, so pasted text longer than the limit is
                    // truncated. The label counts the trimmed length, so surrounding spaces are
                    // not counted.
                    OutlinedTextField(
                        value = newPasscode,
                        onValueChange = { newPasscode = SecurityUtil.stripEmojisAndControl(it).take(SecurityUtil.CHANNEL_PASSCODE_MAX_LENGTH) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("create_channel_passcode"),
                        label = { Text("Channel Admin Passcode (${newPasscode.trim().length}/13+ chars, no emojis)") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Show Verified Badge", style = MaterialTheme.typography.bodyMedium)
                        Switch(checked = newVerified, onCheckedChange = { newVerified = it })
                    }
                    // Sends trimmed values and the normalized avatar, with "" when none was
                    // entered. It then clears the form at once, without waiting for any result
                    // from onCreateChannel.
                    Button(
                        onClick = {
                            onCreateChannel(
                                normalizedNewUsername,
                                newName.trim(),
                                newDescription.trim(),
                                newPasscode.trim(),
                                normalizedAvatar ?: "",
                                newVerified
                            )
                            newUsername = ""
                            newName = ""
                            newDescription = ""
                            newPasscode = ""
                            newAvatarUrl = ""
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("create_channel_submit"),
                        enabled = isCreateEnabled,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text("Create Channel")
                    }
                }
            }
        }

        // The count reflects the list passed in, so it updates when the caller supplies a new
        // list.
        item {
            Text(
                "All Channels (${channels.size})",
                style = MaterialTheme.typography.titleSmall
            )
        }

        // Keying by id keeps each row's composition tied to its channel when the list changes
        // order. LazyColumn requires these keys to be unique, so two channels with the same id
        // would fail.
        items(channels, key = { entity -> entity.id }) { channel ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The stored avatarUrl is passed straight through, unlike the form
                        // preview, which uses the normalized value.
                        ChannelAvatar(channel.username, channel.name, channel.avatarUrl, 46.dp)
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    channel.name,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.SemiBold
                                )
                                if (channel.isVerified) {
                                    // A fixed blue tint is used here instead of a theme color, so
                                    // the badge looks the same in every theme.
                                    Icon(Icons.Rounded.Verified, null, tint = Color(0xFF2D6BFF), modifier = Modifier.size(14.dp))
                                }
                            }
                            Text(
                                "@${channel.username}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // followerCount is shown as a raw number with no formatting.
                            Text(
                                "${channel.followerCount} subs",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Opens the avatar dialog for this row by making it the edit target.
                        TextButton(onClick = { channelAvatarEditTarget = channel }) { Text("Avatar") }
                        // The buffer is cleared before the target is set, so the dialog always
                        // opens empty.
                        TextButton(onClick = {
                            resetPasscodeText = ""
                            channelPasscodeResetTarget = channel
                        }) { Text("Passcode") }
                        // The weighted spacer takes the free width and pushes the delete icon to
                        // the row's end.
                        Spacer(modifier = Modifier.weight(1f))
                        // An icon-only button. It only opens the confirmation dialog and deletes
                        // nothing by itself.
                        TextButton(onClick = { channelDeleteTarget = channel }) {
                            Icon(Icons.Rounded.DeleteForever, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    // Clearing channelAvatarEditTarget is what closes this dialog. The update callback passed
    // here does not clear it.
    channelAvatarEditTarget?.let { channel ->
        ChannelChangeAvatarDialog(
            channel,
            { channelAvatarEditTarget = null },
            { onUpdateChannelAvatar(channel.id, it) }
        )
    }

    // Confirm stays disabled until the passcode is valid. It sends the trimmed text and then
    // closes the dialog. Dismissing or pressing Cancel closes it without a call. The buffer is
    // left as is, but it is emptied on the next open.
    channelPasscodeResetTarget?.let { channel ->
        AlertDialog(
            onDismissRequest = { channelPasscodeResetTarget = null },
            confirmButton = {
                Button(
                    onClick = {
                        onResetChannelPasscode(channel.id, resetPasscodeText.trim())
                        channelPasscodeResetTarget = null
                    },
                    enabled = SecurityUtil.isValidChannelPasscode(resetPasscodeText)
                ) { Text("Update Passcode") }
            },
            dismissButton = {
                TextButton(onClick = { channelPasscodeResetTarget = null }) { Text("Cancel") }
            },
            title = { Text("Reset Passcode • @${channel.username}") },
            text = {
                OutlinedTextField(
                    value = resetPasscodeText,
                    onValueChange = { resetPasscodeText = SecurityUtil.stripEmojisAndControl(it).take(SecurityUtil.CHANNEL_PASSCODE_MAX_LENGTH) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New Passcode (${resetPasscodeText.trim().length}/13+ chars, no emojis)") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
            }
        )
    }

    // Adds a confirmation step before deletion. Only Delete calls onDeleteChannel and then closes
    // the dialog. The removal the message describes is carried out by that callback, not here.
    channelDeleteTarget?.let { channel ->
        AlertDialog(
            onDismissRequest = { channelDeleteTarget = null },
            confirmButton = {
                Button(
                    onClick = {
                        onDeleteChannel(channel.id)
                        channelDeleteTarget = null
                    }
                ) { Text("Delete", color = MaterialTheme.colorScheme.onError) }
            },
            dismissButton = { TextButton(onClick = { channelDeleteTarget = null }) { Text("Cancel") } },
            title = { Text("Delete @${channel.username}?") },
            text = { Text("This removes ${channel.name} and all its posts permanently.") }
        )
    }
}
