package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageFormatterTest {
    /** Read more's preview: a cut after a blank line trims the text, and its spans with it. */
    @Test fun previewSpansEndWithinTheTrimmedText() {
        val full = "x".repeat(1400) + "\n\n" + "y".repeat(200)
        val preview = MessageFormatter.slicePreview(
            FormattedMessage(full, listOf(FormattedSpan(0, full.length, FormatSpanKind.BOLD)), emptyList())
        )
        assertEquals(1400, preview.displayText.length)
        assertEquals(listOf(FormattedSpan(0, 1400, FormatSpanKind.BOLD)), preview.spans)
    }
}
