/*
 * Renders one extracted link as a rounded card: its kind picks the leading icon, with the title
 * above the display URL, each cut to one line. A tap either hands a parsed channel handle to the
 * caller or falls back to the system browser. The trailing button puts the display URL on the
 * clipboard and reports it through onShowMessage.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.util.ExtractedLink
import com.example.util.ExtractedLinkKind
import com.example.util.LinkExtractor

/**
 * A tappable card for one link of a post. A channel link opens in the app through
 * [onOpenChannelLink] (given the channel handle) when that is supplied; every other link opens in
 * the browser. The copy button copies the shown link.
 */
@Composable
fun ExtractedLinkActionCard(
    link: ExtractedLink,
    onShowMessage: (String) -> Unit,
    onOpenChannelLink: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Read here in composition, since the click lambdas below are not composable and cannot read
    // LocalContext themselves.
    val context = LocalContext.current
    val shape = RoundedCornerShape(14.dp)
    // Has no else branch, so as an expression it must cover every link kind; a new kind needs an
    // icon here.
    val icon = when (link.kind) {
        ExtractedLinkKind.WEB_LINK -> Icons.Rounded.Link
        ExtractedLinkKind.DRIVE_MEDIA -> Icons.AutoMirrored.Rounded.InsertDriveFile
        ExtractedLinkKind.DRIVE_DOC -> Icons.Rounded.Description
        ExtractedLinkKind.CHANNEL_LINK -> Icons.Rounded.Forum
    }

    // clip comes before clickable so the press ripple stays inside the rounded corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable {
                // Only channel-kind links are parsed for a handle; other kinds always go to the
                // browser, whatever their URL holds.
                val handle = if (link.kind == ExtractedLinkKind.CHANNEL_LINK) {
                    LinkExtractor.extractChannelHandleFromUri(link.openUrl)
                } else {
                    null
                }
                // A channel link whose handle cannot be parsed, or a card built without
                // onOpenChannelLink, falls through to the browser branch.
                if (handle != null && onOpenChannelLink != null) {
                    onOpenChannelLink(handle)
                } else {
                    // A channel's deep link is not an http(s) link, so the browser gets its web URL.
                    val target = if (link.kind == ExtractedLinkKind.CHANNEL_LINK) link.displayUrl else link.openUrl
                    LinkExtractor.openInExternalBrowser(context, target)
                }
            },
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.85f))
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp, end = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative: no content description, as the title text beside it carries the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // weight(1f) gives the text column all width left by the icon and the button, so long
            // titles and URLs are ellipsized instead of pushing the copy button off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = link.title,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Also the URL the copy button takes and, for channel links, the one opened in the
                // browser.
                Text(
                    text = link.displayUrl,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Copies displayUrl, not openUrl, so a channel link yields its web address; if no
            // ClipboardManager is returned nothing is copied but the message is still shown.
            IconButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("Link", link.displayUrl))
                    onShowMessage("Link copied")
                },
                modifier = Modifier.size(36.dp)
            ) {
                // The button shows only this icon, so its description is the control's accessible
                // label.
                Icon(
                    Icons.Rounded.ContentCopy,
                    contentDescription = "Copy link",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
