package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R

/**
 * Stateless composables used by [ExploreChannelsScreen].
 *
 * Each val holds one lambda for the life of the process, so every composition receives the
 * same instance instead of a newly allocated one.
 */
internal object ExploreChannelsScreenParts {
    /**
     * stringResource reads the current configuration, so this lambda may only run inside a
     * composition.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Refresh,
            contentDescription = stringResource(R.string.refresh_cd),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    val searchPlaceholder: @Composable () -> Unit = { Text("Search @username or paste channel link...") }
    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip
     * it.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = "Clear search")
    }
    val pasteLinkRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Sized at 14.dp to sit beside the labelSmall text, and spacedBy(4.dp) fixes the
            // gap between them.
            Icon(
                imageVector = Icons.Rounded.ContentPaste,
                contentDescription = "Paste channel link",
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "Paste Link",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    /**
     * Horizontal padding is 14.dp per side against 16.dp in followText, so the longer label
     * grows by 4.dp less in total. The onSurfaceVariant colour, against primary in followText,
     * sets the followed state apart.
     */
    val followingText: @Composable () -> Unit = {
        Text(
            text = "Following",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    val followText: @Composable () -> Unit = {
        Text(
            text = "Follow",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
