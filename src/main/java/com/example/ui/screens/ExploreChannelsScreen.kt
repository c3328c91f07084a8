/*
 * Renders the channel browser: a search field drives an in-memory filter over the given channels,
 * and each result becomes a row with follow and mute controls. Only the query text is held here.
 * Following, muting, refreshing and opening a channel all go to callbacks, so rows change only
 * when the caller passes new ChannelEntity values. A typed channel link is recognised inside the
 * filter. A link read from the clipboard by the trailing chip is turned into an @handle query. The
 * follower-count formatter and the follow pill are internal, so they are visible across the
 * module.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.ChannelEntity
import com.example.ui.components.ChannelAvatar
import com.example.util.LinkExtractor
import com.example.util.SecurityUtil
import java.util.Locale

/**
 * Lists every channel and finds one by name, @username or a pasted channel link. Each row offers
 * Follow/Following and, for followed channels, a mute toggle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExploreChannelsScreen(
    channels: List<ChannelEntity>,
    isSyncing: Boolean,
    onRefresh: () -> Unit,
    onChannelClick: (ChannelEntity) -> Unit,
    onFollowChannel: (ChannelEntity) -> Unit,
    onMuteChannel: (ChannelEntity) -> Unit,
    onShowSnackbar: (String) -> Unit
) {
    // The query survives configuration changes; it is trimmed only for matching and for the
    // empty-result message.
    var query by rememberSaveable { mutableStateOf("") }
    // The clipboard is read only when the paste chip is tapped.
    val clipboard = LocalClipboardManager.current

    // Recomputed only when channels or the query change. An empty trimmed query returns the list
    // unchanged.
    val results = remember(channels, query) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            channels
        } else {
            // A channel link is matched by its handle; anything else by handle or name.
            val linkHandle = LinkExtractor.extractChannelHandleFromUri(trimmed)
            // Exact, case-insensitive username match, so a link yields only channels with exactly
            // that handle.
            if (linkHandle != null) {
                channels.filter { it.username.equals(linkHandle, ignoreCase = true) }
            } else {
                // The username test is skipped when normalization leaves nothing. Every string
                // contains the empty string, so without the check every channel would match.
                val handle = SecurityUtil.normalizeChannelUsername(trimmed)
                // The username is lowercased with Locale.ROOT before the substring test. Names are
                // matched against the trimmed query ignoring case, so "daily" finds "The Daily
                // Brief".
                channels.filter { channel ->
                    (handle.isNotEmpty() && channel.username.lowercase(Locale.ROOT).contains(handle)) ||
                        channel.name.contains(trimmed, ignoreCase = true)
                }
            }
        }
    }

    // With zero content insets the Scaffold adds no system-bar padding of its own, so innerPadding
    // accounts only for the top bar.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text("Explore", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onRefresh, enabled = !isSyncing) {
                        // Refresh is disabled while isSyncing is true, so taps during a sync do
                        // nothing.
                        ExploreChannelsScreenParts.refreshIcon()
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
            // The progress bar sits above the search field only while syncing and pushes the
            // content down.
            if (isSyncing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("explore_search"),
                placeholder = ExploreChannelsScreenParts.searchPlaceholder,
                leadingIcon = ExploreChannelsScreenParts.searchIcon,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing the query brings back the full list.
                        IconButton(onClick = { query = "" }) {
                            ExploreChannelsScreenParts.clearIcon()
                        }
                    } else {
                        // With an empty field, the trailing slot shows a paste chip instead of the
                        // clear button.
                        Surface(
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .clip(RoundedCornerShape(50))
                                .clickable {
                                    // Null clipboard text becomes an empty string and goes to the
                                    // link extractor like any other text.
                                    val pasted = clipboard.getText()?.text?.trim().orEmpty()
                                    val handle = LinkExtractor.extractChannelHandleFromUri(pasted)
                                    if (handle != null) {
                                        // Replaces the query with "@" plus the extracted handle,
                                        // and the filter above then runs on that text.
                                        query = "@$handle"
                                    } else {
                                        // Without a recognised channel link, the query stays
                                        // unchanged and a snackbar reports it.
                                        onShowSnackbar("No channel link in the clipboard")
                                    }
                                },
                            shape = RoundedCornerShape(50),
                            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                        ) {
                            ExploreChannelsScreenParts.pasteLinkRow()
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp, top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // "No channels yet." can only appear with a blank query and an empty channels
                // list. Otherwise the message quotes the trimmed query.
                if (results.isEmpty()) {
                    item {
                        Text(
                            if (query.isBlank()) "No channels yet." else "No channel found for \"${query.trim()}\".",
                            modifier = Modifier.padding(top = 24.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Rows are keyed by channel id, so ids must be unique within results.
                items(results, key = { it.id }) { channel ->
                    ExploreChannelRow(
                        channel = channel,
                        onClick = { onChannelClick(channel) },
                        onFollow = { onFollowChannel(channel) },
                        onMute = { onMuteChannel(channel) }
                    )
                }
            }
        }
    }
}

/**
 * One tappable row showing avatar, name with an optional verified badge, handle with follower
 * count, and an optional description, then the mute and follow controls. The mute IconButton and
 * FollowButton take their own taps instead of opening the channel.
 */
@Composable
private fun ExploreChannelRow(
    channel: ChannelEntity,
    onClick: () -> Unit,
    onFollow: () -> Unit,
    onMute: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("explore_channel_${channel.id}"),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.85f)),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelAvatar(channel.username, channel.name, channel.avatarUrl, 48.dp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // fill = false lets the name shrink and ellipsize while the verified badge stays
                // right after it.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        channel.name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    if (channel.isVerified) {
                        Icon(Icons.Rounded.Verified, null, tint = Color(0xFF2D6BFF), modifier = Modifier.size(14.dp))
                    }
                }
                // Handle and formatted count share one line, for example "@news • 12.4K
                // followers".
                Text(
                    "@${channel.username} • ${formatFollowerCount(channel.followerCount)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank description is skipped rather than leaving an empty line.
                if (channel.description.isNotBlank()) {
                    Text(
                        channel.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Mute is offered only for followed channels. The icon and its description show the
            // current state, and the toggle itself is left to onMute.
            if (channel.isFollowed) {
                IconButton(onClick = onMute) {
                    Icon(
                        if (channel.isMuted) Icons.Rounded.NotificationsOff else Icons.Rounded.NotificationsActive,
                        contentDescription = if (channel.isMuted) "Unmute channel" else "Mute channel",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Always the last element in the row, after the optional mute button.
            FollowButton(isFollowed = channel.isFollowed, onClick = onFollow)
        }
    }
}

/** The Follow / Following pill shared by Explore and the channel screen. */
@Composable
internal fun FollowButton(isFollowed: Boolean, onClick: () -> Unit) {
    // Followed gets a neutral fill with a thin border; not followed gets the primary container
    // fill and no border. The whole pill is the click target.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = if (isFollowed) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer,
        border = if (isFollowed) BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant) else null
    ) {
        if (isFollowed) {
            ExploreChannelsScreenParts.followingText()
        } else {
            ExploreChannelsScreenParts.followText()
        }
    }
}

/** "1 follower", "950 followers", "12.4K followers", "1.2M followers". */
internal fun formatFollowerCount(count: Long): String {
    // 12_400 gives 12.4, shown as "12.4K"; 1_000 gives "1.0K", which becomes "1K"; 999 stays
    // "999". The M threshold is 999_950 rather than 1_000_000 because 999_950 / 1000 = 999.95
    // would round to "1000.0K". From 999_950 on, the M branch gives 0.99995, formatted as "1.0M"
    // and then "1M". Locale.US keeps "." as the decimal separator, so the replace calls find it.
    val number = when {
        count >= 999_950 -> String.format(Locale.US, "%.1fM", count / 1_000_000.0).replace(".0M", "M")
        count >= 1_000 -> String.format(Locale.US, "%.1fK", count / 1_000.0).replace(".0K", "K")
        else -> count.toString()
    }
    // Only exactly 1 is singular; 0 and negative counts take the plural, for example "0
    // followers".
    return if (count == 1L) "$number follower" else "$number followers"
}
