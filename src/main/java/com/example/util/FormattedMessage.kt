package com.example.util

enum class FormatSpanKind {
    BOLD,
    ITALIC,
    STRIKETHROUGH,
    INLINE_CODE,
    CODE_BLOCK,
    QUOTE,
}

/** A formatting style over [start] (inclusive) to [end] (exclusive) of the display text. */
data class FormattedSpan(
    val start: Int,
    val end: Int,
    val kind: FormatSpanKind,
)

/** A clickable link over [start] (inclusive) to [end] (exclusive) of the display text. */
data class DisplayLinkSpan(
    val start: Int,
    val end: Int,
    val openUrl: String,
)

/** Message text with its markup removed, plus the styles and links to draw over it. */
data class FormattedMessage(
    val displayText: String,
    val spans: List<FormattedSpan>,
    val links: List<DisplayLinkSpan>,
)
