/*
 * Renders one post as a selectable card: the message text with formatting, clickable links and
 * search highlights, a preview that can be expanded, a card for each extracted link, and a footer
 * with a listen toggle, a saved marker and the time. PostSignalCard parses the raw message once
 * per message value and picks either the full text or a shortened preview. It passes that choice
 * to rememberFormattedAnnotatedString, which turns the spans into styles. URL taps flow back
 * through a single handler that sends channel handles to the caller and opens every other URL in a
 * browser. Selection, long press and speaking state are owned by the caller; only the expanded
 * flag is kept locally.
 */
package com.example.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.ReaderTextSize
import com.example.data.model.PostEntity
import com.example.util.FormatSpanKind
import com.example.util.FormattedMessage
import com.example.util.LinkExtractor
import com.example.util.MessageFormatter
import com.example.util.TimeFormatters

/**
 * Builds a highlighted, link-aware [AnnotatedString] from a formatted message.
 *
 * Formatting spans are applied first, then a `LinkAnnotation.Url` for each link,
 * then search-highlight styles on top.
 */
@Composable
internal fun rememberFormattedAnnotatedString(
    formatted: FormattedMessage,
    searchQuery: String = "",
    onOpenUrl: (String) -> Unit
): AnnotatedString {
    // Theme colours are read here, outside remember, because MaterialTheme is only readable in
    // composition. Each colour is also a remember key, so a theme change rebuilds the string.
    val linkColor = MaterialTheme.colorScheme.primary
    val highlightBg = MaterialTheme.colorScheme.tertiaryContainer
    val highlightFg = MaterialTheme.colorScheme.onTertiaryContainer
    val codeBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f)
    val codeFg = MaterialTheme.colorScheme.onSurface
    val quoteFg = MaterialTheme.colorScheme.onSurfaceVariant

    // The string is rebuilt only when the message, the query or a colour changes. onOpenUrl is not
    // a key, so the lambda captured at build time is the one the links keep calling.
    return remember(
        formatted, searchQuery, linkColor, highlightBg, highlightFg, codeBg, codeFg, quoteFg
    ) {
        buildAnnotatedString {
            val text = formatted.displayText
            append(text)

            // 1) Apply formatting styles
            formatted.spans.forEach { span ->
                val safeStart = span.start.coerceIn(0, text.length)
                // Bounds are clamped so spans cannot index past the text. For example, with a text
                // length of 10, a span of 8..14 becomes 8..10, and a span of 7..3 becomes 7..7 and
                // is skipped.
                val safeEnd = span.end.coerceIn(safeStart, text.length)
                if (safeEnd <= safeStart) return@forEach
                val style = when (span.kind) {
                    FormatSpanKind.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                    FormatSpanKind.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                    FormatSpanKind.STRIKETHROUGH -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                    // Inline code and code blocks get one shared style here, so they differ only
                    // through the text MessageFormatter produces.
                    FormatSpanKind.INLINE_CODE, FormatSpanKind.CODE_BLOCK -> SpanStyle(
                        color = codeFg,
                        fontFamily = FontFamily.Monospace,
                        background = codeBg
                    )
                    FormatSpanKind.QUOTE -> SpanStyle(
                        color = quoteFg,
                        fontStyle = FontStyle.Italic
                    )
                }
                // Overlapping styles merge. Where two styles set the same attribute, the one added
                // later takes effect, which is why the link and highlight passes run after this
                // one.
                addStyle(style, safeStart, safeEnd)
            }

            // 2) Apply clickable link annotations
            val linkStyle = SpanStyle(
                color = linkColor,
                fontWeight = FontWeight.Medium,
                textDecoration = TextDecoration.Underline
            )
            // Link bounds are clamped and skipped in the same way as formatting spans.
            formatted.links.forEach { span ->
                val safeStart = span.start.coerceIn(0, text.length)
                val safeEnd = span.end.coerceIn(safeStart, text.length)
                if (safeEnd <= safeStart) return@forEach
                // Because a linkInteractionListener is supplied, a tap calls onOpenUrl instead of
                // Compose's default URL handler. The url field is still set to openUrl for
                // accessibility and semantics.
                val annotation = LinkAnnotation.Url(
                    url = span.openUrl,
                    styles = TextLinkStyles(linkStyle),
                    linkInteractionListener = { onOpenUrl(span.openUrl) }
                )
                addLink(annotation, safeStart, safeEnd)
            }

            // 3) Apply search highlight overlay
            val query = searchQuery.trim()
            // A query that is blank after trimming adds no highlight.
            if (query.isNotEmpty()) {
                // Matching ignores case on the original text itself, so match offsets stay those
                // of the shown text even where a lowercase form is longer (such as İ).
                var index = text.indexOf(query, ignoreCase = true)
                // Each search restarts at the end of the previous match, so matches never overlap.
                // For example, the query "aa" in "aaaa" highlights 0..2 and 2..4 but not 1..3.
                while (index >= 0) {
                    addStyle(
                        SpanStyle(
                            background = highlightBg,
                            color = highlightFg,
                            fontWeight = FontWeight.Bold
                        ),
                        index,
                        index + query.length
                    )
                    // A match of length query.length always ends inside the text, so the next
                    // start index cannot pass text.length.
                    index = text.indexOf(query, index + query.length, ignoreCase = true)
                }
            }
        }
    }
}

/**
 * Post card. The caller supplies selection and speaking state and receives their events. The card
 * does nothing on a plain tap unless it is selected, in which case the tap clears the selection.
 */
@Composable
fun PostSignalCard(
    post: PostEntity,
    searchQuery: String,
    readerTextSize: ReaderTextSize,
    isSpeaking: Boolean,
    isSelected: Boolean = false,
    onLongPress: () -> Unit = {},
    onClearSelection: () -> Unit = {},
    onToggleSpeak: () -> Unit,
    onShowMessage: (String) -> Unit,
    onOpenChannelLink: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Keyed on post.id, so a recycled card showing a different post starts collapsed again.
    var isExpanded by remember(post.id) { mutableStateOf(false) }

    // Links come from the raw message, not from the preview. Their cards therefore appear even
    // while the text is collapsed.
    val extractedLinks = remember(post.message) { LinkExtractor.extractLinks(post.message) }
    val fullFormatted = remember(post.message) { MessageFormatter.formatForDisplay(post.message) }
    // Recomputed only when the parsed message changes, not on every recomposition.
    val isVeryLong = remember(fullFormatted) { MessageFormatter.isVeryLongMessage(fullFormatted) }
    // Any non-blank query forces the full text. Matches in the cut-off tail are then visible and
    // highlighted without the user tapping Read more.
    val isActuallyExpanded = isExpanded || searchQuery.isNotBlank()

    // Render shorter preview for very long messages unless expanded.
    val displayFormatted = remember(fullFormatted, isVeryLong, isActuallyExpanded) {
        // Only a very long, collapsed message is sliced. Short messages always render in full, and
        // the slice is recalculated when the expanded state flips.
        if (isVeryLong && !isActuallyExpanded) {
            MessageFormatter.slicePreview(fullFormatted, 1500, 28)
        } else {
            fullFormatted
        }
    }

    // iOS-like visual treatment: soft surface, thin border, gentle elevation.
    val baseContainerColor = MaterialTheme.colorScheme.surface
    val selectedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f)

    // The colour animates between the two states, so selecting or deselecting fades instead of
    // snapping.
    val activeContainerColor by androidx.compose.animation.animateColorAsState(
        targetValue = when {
            isSelected -> selectedContainerColor
            else -> baseContainerColor
        },
        label = "ios_card_surface"
    )

    val borderColor by androidx.compose.animation.animateColorAsState(
        targetValue = when {
            // Selection outranks the bookmark. A selected, bookmarked post shows the primary
            // border, not the tertiary one.
            isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.75f)
            post.isBookmarked -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.65f)
            else -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.85f)
        },
        label = "ios_card_border"
    )

    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current

    // A URL goes to onOpenChannelLink only when the URL yields a channel handle and a callback
    // exists. Every other case, including a handle with no callback, opens the external browser.
    // The handler is remembered per context and callback so the annotated string is not
    // invalidated on every recomposition.
    val onOpenUrl = remember(context, onOpenChannelLink) {
        { url: String ->
            val handle = LinkExtractor.extractChannelHandleFromUri(url)
            if (handle != null && onOpenChannelLink != null) {
                onOpenChannelLink(handle)
            } else {
                LinkExtractor.openInExternalBrowser(context, url)
            }
        }
    }

    val annotatedMessage = rememberFormattedAnnotatedString(
        formatted = displayFormatted,
        searchQuery = searchQuery,
        onOpenUrl = onOpenUrl
    )

    val cardShape = RoundedCornerShape(20.dp)

    // The shape is clipped before combinedClickable, so the press ripple and touch area follow the
    // rounded corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .combinedClickable(
                onClick = {
                    if (isSelected) onClearSelection()
                },
                onLongClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLongPress()
                }
            )
            .testTag("post_card_${post.id}"),
        shape = cardShape,
        color = activeContainerColor,
        tonalElevation = 0.dp,
        shadowElevation = if (isSelected) 4.dp else 1.dp,
        border = BorderStroke(
            width = if (isSelected || post.isBookmarked) 1.dp else 0.6.dp,
            color = borderColor
        )
    ) {
        // animateContentSize sits before padding. The expand and collapse height change, and links
        // appearing, therefore animate the whole padded content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize()
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            val baseTextStyle = MaterialTheme.typography.bodyLarge
            // Both font size and line height are multiplied by the same scale to keep the line
            // spacing proportional. For example, a 16sp size and 24sp line height at a scale of
            // 1.25 become 20sp and 30sp.
            val dynamicStyle = baseTextStyle.copy(
                fontSize = (baseTextStyle.fontSize.value * readerTextSize.scale).sp,
                lineHeight = (baseTextStyle.lineHeight.value * readerTextSize.scale).sp
            )

            Text(
                text = annotatedMessage,
                style = dynamicStyle,
                color = MaterialTheme.colorScheme.onSurface
            )

            // Expand / collapse control for very long messages (suppressed during search)
            if (isVeryLong && searchQuery.isBlank()) {
                // Shown only for very long messages when the query is blank. During a search the
                // text is already forced open, so a toggle would have no visible effect.
                Text(
                    text = if (isExpanded) "Show less" else "Read more",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { isExpanded = !isExpanded }
                        .padding(horizontal = 2.dp, vertical = 2.dp)
                        .testTag("read_more_${post.id}")
                )
            }

            // Extracted link cards
            if (extractedLinks.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each link card receives the same channel callback as the inline links, so
                    // handles resolve the same way in both places.
                    extractedLinks.forEach { link ->
                        ExtractedLinkActionCard(
                            link = link,
                            onShowMessage = onShowMessage,
                            onOpenChannelLink = onOpenChannelLink
                        )
                    }
                }
            }

            // Footer row: listen toggle, saved marker and timestamp
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The listen chip only reports the tap; isSpeaking comes back from the caller, and
                // it alone decides the icon, label and colours below.
                Surface(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable {
                            // The haptic fires before the callback, so the user gets feedback even
                            // if starting or stopping speech takes a moment.
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onToggleSpeak()
                        }
                        .testTag("listen_post_${post.id}"),
                    shape = RoundedCornerShape(50),
                    color = if (isSpeaking) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isSpeaking) Icons.Rounded.StopCircle else Icons.Rounded.VolumeUp,
                            contentDescription = if (isSpeaking) "Stop listening" else "Listen",
                            modifier = Modifier.size(15.dp),
                            tint = if (isSpeaking) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            text = if (isSpeaking) "Stop" else "Listen",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = if (isSpeaking) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // The weighted spacer takes all spare width, pushing the saved marker and the
                // timestamp to the trailing edge.
                Spacer(Modifier.weight(1f))

                // The saved marker repeats the bookmark state that also widens and tints the
                // border.
                if (post.isBookmarked) {
                    Icon(
                        imageVector = Icons.Rounded.Bookmark,
                        contentDescription = "Saved",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.tertiary
                    )
                }

                // The exact creation time is formatted on every recomposition. It is not
                // remembered, unlike the parsed message.
                Text(
                    text = TimeFormatters.formatExactTime(post.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
