/*
 * Renders the Updates tab from plain lists the caller supplies. A remembered derivation pairs each
 * followed channel with its newest post and orders the pairs by recency. A lazy list then draws
 * one bordered card per pair through UpdatesChannelRow, or a prompt to explore when no row exists.
 * The screen keeps no state beyond that remembered list: refreshing, opening a channel and
 * exploring are handed back through the callbacks, and the pull-to-refresh spinner only mirrors
 * isSyncing.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import com.example.ui.components.ChannelAvatar
import com.example.util.MessageFormatter
import com.example.util.TimeFormatters

/**
 * The Updates tab: the followed channels, each with its latest post, the most recently active
 * first. Pulling down calls [onRefresh].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdatesHomeScreen(
    channels: List<ChannelEntity>,
    posts: List<PostEntity>,
    isSyncing: Boolean,
    onRefresh: () -> Unit,
    onChannelClick: (ChannelEntity) -> Unit,
    onExploreClick: () -> Unit
) {
    // Recomputed only when either input list changes, so recompositions caused by isSyncing alone
    // reuse the same pairs. Posts are grouped by channelId, and each group is reduced to its
    // newest post; posts of channels that are not followed, or not in channels, are never looked
    // up.
    val rows = remember(channels, posts) {
        // maxBy cannot throw here because groupBy never yields an empty group; when two posts
        // share the highest createdAt, the one earlier in posts is kept.
        val latestByChannel = posts.groupBy { it.channelId }.mapValues { (_, list) -> list.maxBy { it.createdAt } }
        // A followed channel with no posts still appears, paired with null, and is ranked by its
        // own createdAt. Example: channel A with its latest post at 3000 and channel B with no
        // posts but created at 4000 sort as B, then A.
        channels.filter { it.isFollowed }
            .map { it to latestByChannel[it.id] }
            .sortedByDescending { (channel, latest) -> latest?.createdAt ?: channel.createdAt }
    }

    // The bottom bar's padding is applied by the host, so this Scaffold adds no insets of its own.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text("Updates", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onExploreClick) {
                        Icon(Icons.Rounded.Explore, contentDescription = "Explore channels")
                    }
                }
            )
        }
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = isSyncing,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The empty prompt is an item of this list rather than a separate layout, so it sits
            // in the same scrolling container under the refresh box as the rows.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows are empty both when nothing is followed and when channels itself is empty,
                // so the same prompt shows in both cases.
                if (rows.isEmpty()) {
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 48.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                "You are not following any channels yet.",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                            Button(onClick = onExploreClick) { Text("Explore channels") }
                        }
                    }
                }
                // Keyed by channel id so a card keeps its remembered preview when the recency
                // order changes. Keys must be unique, so channels should not hold two entries with
                // the same id.
                items(rows, key = { (channel, _) -> channel.id }) { (channel, latest) ->
                    UpdatesChannelRow(channel, latest, onClick = { onChannelClick(channel) })
                }
            }
        }
    }
}

/**
 * One card shows the avatar, the name with an optional verified mark, a plain-text preview of the
 * latest post, and on the right that post's time and an unread badge. Tapping anywhere on the
 * Surface calls onClick.
 */
@Composable
private fun UpdatesChannelRow(channel: ChannelEntity, latest: PostEntity?, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Keyed on the message text alone, so the formatter runs again only when the latest post's
    // text changes; with no post the preview is the empty string.
    val preview = remember(latest?.message) {
        latest?.let { MessageFormatter.toPlainReadableText(it.message) }.orEmpty()
    }
    // The test tag embeds the channel id, giving each card its own handle in UI tests.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("updates_channel_${channel.id}"),
        shape = shape,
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
            // weight(1f) gives this column the width left after the avatar and the trailing
            // column, so long names and previews ellipsize instead of pushing the time off the
            // card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // weight(1f, fill = false) lets a long name shrink and ellipsize but does not
                    // stretch a short one, so the verified icon stays right after the name.
                    Text(
                        channel.name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    if (channel.isVerified) {
                        // The null content description leaves the icon out of the accessibility
                        // text.
                        Icon(Icons.Rounded.Verified, null, tint = Color(0xFF2D6BFF), modifier = Modifier.size(14.dp))
                    }
                }
                // A blank preview falls back to the placeholder; this happens with no post, or
                // with a message that formats to whitespace only.
                Text(
                    text = preview.ifBlank { "No posts yet" },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Both entries are optional, so a channel with no post and no unread items leaves this
            // column empty.
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (latest != null) {
                    Text(
                        TimeFormatters.formatExactTime(latest.createdAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (channel.unreadCount > 0) {
                    // The label is capped above 99: a count of 150 shows as "99+", and a count of
                    // 99 shows as "99".
                    Badge { Text(if (channel.unreadCount > 99) "99+" else channel.unreadCount.toString()) }
                }
            }
        }
    }
}
