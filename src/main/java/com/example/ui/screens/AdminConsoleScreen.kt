/*
 * Builds the super admin's console as one screen with four tabs under a shared top bar. The outer
 * composable keeps only the selected tab index and passes each tab's actions to the callbacks it
 * receives. Every change to channels, posts, the update policy or the PIN is carried out by the
 * caller, and shows up here only as new parameter values. Each tab keeps its own draft input,
 * checks it locally and enables its action button only when the input passes. Publishing a post or
 * changing the PIN clears the matching draft. Every form sits inside the shared bordered card.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.AppConfigState
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import com.example.util.LinkExtractor
import com.example.util.MessageFormatter
import com.example.util.SecurityUtil
import com.example.util.TimeFormatters

/**
 * Tab titles in display order. A title's index is the value the when in AdminConsoleScreen
 * matches, so adding or reordering a title needs the same change there.
 */
private val AdminTabs = listOf("Channels", "Posts", "Policy", "Security")

/** The super admin's console: channels, posts, the force-update policy and the admin PIN. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminConsoleScreen(
    channels: List<ChannelEntity>,
    posts: List<PostEntity>,
    appConfig: AppConfigState,
    onNavigateBack: () -> Unit,
    onLockAdminConsole: () -> Unit,
    onAddChannel: (username: String, name: String, description: String, passcode: String, avatarUrl: String, isVerified: Boolean) -> Unit,
    onUpdateChannelAvatar: (channelId: String, avatarUrl: String) -> Unit,
    onResetChannelPasscode: (channelId: String, newPasscode: String) -> Unit,
    onDeleteChannel: (channelId: String) -> Unit,
    onPublishPost: (channelId: String, content: String) -> Unit,
    onDeletePost: (channelId: String, postId: String) -> Unit,
    onUpdateAppConfig: (minVersionCode: Int, updateUrl: String) -> Unit,
    onUpdateAdminPin: (newPin: String) -> Unit
) {
    // Index into AdminTabs, starting on Channels (0). rememberSaveable keeps it through
    // configuration changes and saved-state restoration.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // Back only navigates and leaves the console unlocked; locking happens
                        // only through the Lock console action.
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                    }
                },
                title = { Text("Admin console", fontWeight = FontWeight.Bold) },
                actions = {
                    TextButton(onClick = {
                        onLockAdminConsole()
                        onNavigateBack()
                    }) {
                        // The button's click locks the console first and only then navigates back,
                        // so the lock is in place before the previous screen shows. The icon has
                        // no content description because the label beside it already names the
                        // action.
                        Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text("Lock console", modifier = Modifier.padding(start = 4.dp))
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // A tab tap writes selectedTab, which recomposes the content chosen below.
            TabRow(selectedTabIndex = selectedTab) {
                AdminTabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        text = { Text(title) }
                    )
                }
            }
            // Index 3, and any index past the listed titles, falls through to the Security tab.
            when (selectedTab) {
                // onAddChannel is passed on under the tab's onCreateChannel name; the other
                // channel callbacks pass through unchanged.
                0 -> SuperAdminChannelsTab(
                    channels = channels,
                    onCreateChannel = onAddChannel,
                    onUpdateChannelAvatar = onUpdateChannelAvatar,
                    onResetChannelPasscode = onResetChannelPasscode,
                    onDeleteChannel = onDeleteChannel
                )
                // Posts gets the full channels and posts lists and does its own per-channel
                // filtering.
                1 -> AdminPostsTab(channels, posts, onPublishPost, onDeletePost)
                // The policy tab reads the current config and writes it back only through
                // onUpdateAppConfig.
                2 -> AdminPolicyTab(appConfig, onUpdateAppConfig)
                else -> AdminSecurityTab(onUpdateAdminPin)
            }
        }
    }
}

/**
 * Full-width rounded card with a thin outline. It stacks its content in a column padded 16dp and
 * spaced 10dp apart, and every tab form in this file sits inside one.
 */
@Composable
private fun AdminCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content()
        }
    }
}

/**
 * Publishes to one selected channel and lists that channel's posts, newest first, with deletion
 * behind a confirmation dialog.
 */
@Composable
private fun AdminPostsTab(
    channels: List<ChannelEntity>,
    posts: List<PostEntity>,
    onPublishPost: (channelId: String, content: String) -> Unit,
    onDeletePost: (channelId: String, postId: String) -> Unit
) {
    // Seeded only on first composition. If channels is empty at that point, this stays null, and
    // the fallback below picks the first channel once one appears.
    var selectedChannelId by rememberSaveable { mutableStateOf(channels.firstOrNull()?.id) }
    // Falls back to the first channel when the chosen one was deleted.
    val selectedChannel = channels.firstOrNull { it.id == selectedChannelId } ?: channels.firstOrNull()
    // The draft survives configuration changes and is cleared only after a publish.
    var draft by rememberSaveable { mutableStateOf("") }
    // The post awaiting delete confirmation. Plain remember is used, so a configuration change
    // drops it and closes the dialog.
    var postToDelete by remember { mutableStateOf<PostEntity?>(null) }
    // Recomputed only when posts or the resolved channel id change. It keeps that channel's posts
    // sorted by createdAt descending, so the newest is first.
    val channelPosts = remember(posts, selectedChannel?.id) {
        posts.filter { it.channelId == selectedChannel?.id }.sortedByDescending { it.createdAt }
    }

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            AdminCard {
                Text("Publish a post", style = MaterialTheme.typography.titleMedium)
                // Shown above an empty chip row. Publish stays disabled here because
                // selectedChannel is null.
                if (channels.isEmpty()) {
                    Text(
                        "Create a channel first.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips are keyed by channel id; lazy lists throw on duplicate keys, so ids
                    // must be unique within channels.
                    items(channels, key = { it.id }) { channel ->
                        FilterChip(
                            selected = channel.id == selectedChannel?.id,
                            onClick = { selectedChannelId = channel.id },
                            label = { Text("@${channel.username}") }
                        )
                    }
                }
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Message") },
                    minLines = 3,
                    maxLines = 10
                )
                // Sends the trimmed draft, so "  hi " goes out as "hi", then clears it. The button
                // is enabled only with a resolved channel and non-whitespace text. The early
                // return covers a channel that is null at click time.
                Button(
                    onClick = {
                        val channel = selectedChannel ?: return@Button
                        onPublishPost(channel.id, draft.trim())
                        draft = ""
                    },
                    enabled = selectedChannel != null && draft.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Publish") }
            }
        }

        // The header appears only when a channel is resolved, and its count is the size of the
        // filtered list.
        if (selectedChannel != null) {
            item {
                Text(
                    "Posts in @${selectedChannel.username} (${channelPosts.size})",
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
        // Post rows are keyed by post id, so each id must appear only once in channelPosts.
        items(channelPosts, key = { it.id }) { post ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Row(
                    modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The preview goes through MessageFormatter and is cut to three lines with
                        // an ellipsis.
                        Text(
                            MessageFormatter.toPlainReadableText(post.message),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            TimeFormatters.formatExactTime(post.createdAt),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Only marks the post; the deletion itself happens in the dialog below.
                    IconButton(onClick = { postToDelete = post }) {
                        Icon(
                            Icons.Rounded.DeleteForever,
                            contentDescription = "Delete post",
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }

    // The dialog uses the post captured at tap time. Confirming therefore deletes by that post's
    // own channelId, even if the chip selection changed in between. Confirm, Cancel and outside
    // dismissal all reset postToDelete to null.
    postToDelete?.let { post ->
        AlertDialog(
            onDismissRequest = { postToDelete = null },
            title = { Text("Delete post?") },
            text = { Text("This removes the post for every follower.") },
            confirmButton = {
                Button(onClick = {
                    onDeletePost(post.channelId, post.id)
                    postToDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { postToDelete = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Edits the minimum version code and the update URL, and saves both together only when both pass
 * validation.
 */
@Composable
private fun AdminPolicyTab(
    appConfig: AppConfigState,
    onUpdateAppConfig: (minVersionCode: Int, updateUrl: String) -> Unit
) {
    // Prefilled from the current policy and refilled whenever it changes.
    var minVersionText by remember(appConfig.minVersionCode) { mutableStateOf(appConfig.minVersionCode.toString()) }
    // Keyed on the stored URL, so an upstream change replaces unsaved edits in this field. The
    // version field above does the same with its own key.
    var updateUrl by remember(appConfig.updateUrl) { mutableStateOf(appConfig.updateUrl) }
    // Parses the digit-only text and accepts only values of 1 or more: "007" gives 7, while "0"
    // and "" give null, which marks the field as an error.
    val minVersion = minVersionText.toIntOrNull()?.takeIf { it >= 1 }
    // Whitespace is trimmed for validation and saving, while the field keeps showing the raw text.
    val trimmedUrl = updateUrl.trim()
    // Empty means "use the official download page"; null means the link was rejected.
    val normalizedUrl = if (trimmedUrl.isEmpty()) "" else LinkExtractor.normalizeSafeHttpUrl(trimmedUrl)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        AdminCard {
            Text("Force update", style = MaterialTheme.typography.titleMedium)
            Text(
                "Installs older than the minimum version code are blocked until they update from the link.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Keeps digits only, and at most 9 of them. The largest possible value, 999999999,
            // therefore fits in an Int, so toIntOrNull never fails on overflow.
            OutlinedTextField(
                value = minVersionText,
                onValueChange = { input -> minVersionText = input.filter { it.isDigit() }.take(9) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Minimum version code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isError = minVersion == null,
                singleLine = true
            )
            // Marked as an error only when a non-empty link is rejected; a blank field is
            // accepted.
            OutlinedTextField(
                value = updateUrl,
                onValueChange = { updateUrl = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Update URL") },
                placeholder = { Text(LinkExtractor.OFFICIAL_DOWNLOAD_URL) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                isError = normalizedUrl == null,
                singleLine = true
            )
            // Sends the validated version code and the normalized URL, which is an empty string
            // for a blank field. The return@Button guards repeat the enabled check.
            Button(
                onClick = { onUpdateAppConfig(minVersion ?: return@Button, normalizedUrl ?: return@Button) },
                enabled = minVersion != null && normalizedUrl != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Save policy") }
        }
    }
}

/**
 * Takes a new PIN twice and submits it only when the format check passes and both entries match.
 */
@Composable
private fun AdminSecurityTab(onUpdateAdminPin: (newPin: String) -> Unit) {
    // Plain remember is used, so PIN entries are not written to saved state and are lost on a
    // configuration change.
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    // Validity comes only from SecurityUtil.isValidAdminPinFormat. The input filters below only
    // strip non-digits and cap the length at PIN_LENGTH.
    val isValid = SecurityUtil.isValidAdminPinFormat(newPin)
    // Two empty fields match, so the button relies on isValid to stay disabled at the start.
    val matches = newPin == confirmPin

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        AdminCard {
            Text("Change admin PIN", style = MaterialTheme.typography.titleMedium)
            Text(
                "The new PIN must be exactly ${SecurityUtil.PIN_LENGTH} digits.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Pasted text is stripped to digits before the length cap, so "12-34" becomes "1234".
            // The label shows the typed length against PIN_LENGTH.
            OutlinedTextField(
                value = newPin,
                onValueChange = { input -> newPin = input.filter { it.isDigit() }.take(SecurityUtil.PIN_LENGTH) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("New PIN (${newPin.length}/${SecurityUtil.PIN_LENGTH})") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            // The mismatch error appears only once the confirmation has text and differs from the
            // new PIN.
            OutlinedTextField(
                value = confirmPin,
                onValueChange = { input -> confirmPin = input.filter { it.isDigit() }.take(SecurityUtil.PIN_LENGTH) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Confirm new PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                isError = confirmPin.isNotEmpty() && !matches,
                singleLine = true
            )
            // Both fields are cleared after submitting, so the next change starts from empty.
            Button(
                onClick = {
                    onUpdateAdminPin(newPin)
                    newPin = ""
                    confirmPin = ""
                },
                enabled = isValid && matches,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Update PIN") }
        }
    }
}
