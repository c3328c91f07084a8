/*
 * Turns raw chat-style markup into display text plus a list of formatting spans and safe link
 * spans, and derives previews, read-time labels and spoken chunks from that result.
 * formatForDisplay unifies line endings, cuts out triple-backtick blocks as code, and sends the
 * text between them to a line parser, which calls a recursive inline parser for backtick code and
 * paired `*`, `_` and `~` markers. Every span offset indexes the shared output StringBuilder, so
 * all parsing must append strictly left to right. URL ranges from LinkExtractor are protected, so
 * marker characters inside URLs are copied as they are.
 */
package com.example.util

import java.text.Normalizer

object MessageFormatter {

    /**
     * Outer offsets include the three backticks at each end and inner offsets exclude them, so
     * innerStart = outerStart + 3 and outerEnd = innerEnd + 3.
     */
    private data class BlockRange(
        val outerStart: Int,
        val innerStart: Int,
        val innerEnd: Int,
        val outerEnd: Int
    )

    fun formatForDisplay(raw: String): FormattedMessage {
        if (raw.isEmpty()) {
            return FormattedMessage("", emptyList(), emptyList())
        }
        /**
         * CRLF is replaced before lone '\r', so that "\r\n" becomes one newline and not two.
         */
        val normalized = raw.replace("\r\n", "\n").replace('\r', '\n')
        val output = StringBuilder(normalized.length)
        val spans = mutableListOf<FormattedSpan>()
        /**
         * Blocks come back in increasing, non-overlapping order, because the finder moves its
         * cursor past each closing fence.
         */
        val blocks = findTripleBacktickBlocks(normalized)

        var cursor = 0
        for (block in blocks) {
            // Text between the previous block's end and this block's opening fence is parsed as
            // ordinary markup; this is skipped when two blocks touch.
            if (cursor < block.outerStart) {
                parseRegularSegment(
                    segment = normalized.substring(cursor, block.outerStart),
                    output = output,
                    spans = spans
                )
            }

            // Block contents are copied with no inline parsing, so markers inside stay literal,
            // and the fences themselves are dropped; an empty block such as "``````" adds no span.
            val codeStart = output.length
            val codeText = normalized.substring(block.innerStart, block.innerEnd).trim(*charArrayOf())
            output.append(codeText)
            val codeEnd = output.length
            if (codeEnd > codeStart) {
                spans.add(FormattedSpan(codeStart, codeEnd, FormatSpanKind.CODE_BLOCK))
            }
            cursor = block.outerEnd
        }

        /**
         * Parses the text after the last block, or the whole input when no block was found.
         */
        if (cursor < normalized.length) {
            parseRegularSegment(
                segment = normalized.substring(cursor),
                output = output,
                spans = spans
            )
        }

        val displayText = output.toString()
        /**
         * Links are found on the final display text and not the raw input, so their offsets match
         * displayText after markers were removed. IntRange is inclusive, hence last + 1 for an
         * exclusive end; URLs rejected by normalizeSafeHttpUrl are dropped.
         */
        val displayLinks = LinkExtractor.findRawUrlRanges(displayText).mapNotNull { range ->
            val rawUrl = displayText.substring(range.first, range.last + 1)
            LinkExtractor.normalizeSafeHttpUrl(rawUrl)?.let { safeUrl ->
                DisplayLinkSpan(range.first, range.last + 1, safeUrl)
            }
        }

        return FormattedMessage(
            displayText = displayText,
            spans = spans,
            links = displayLinks
        )
    }

    /**
     * Keeps only the display text, trimmed; spans and links are discarded.
     */
    fun toPlainReadableText(raw: String): String {
        return formatForDisplay(raw).displayText.trim()
    }

    /**
     * Long means more than 2200 characters or at least 36 newlines, which is 37 or more lines.
     */
    fun isVeryLongMessage(formatted: FormattedMessage): Boolean {
        return formatted.displayText.length > 2200 || formatted.displayText.count { it == '\n' } >= 36
    }

    fun slicePreview(
        formatted: FormattedMessage,
        maxChars: Int = 1500,
        maxLines: Int = 28
    ): FormattedMessage {
        val full = formatted.displayText
        // Within both limits the same object is returned untouched.
        if (full.length <= maxChars && full.count { it == '\n' } < maxLines) {
            return formatted
        }

        // Limit by lines first
        var lineCount = 0
        // Stays at full.length when the text has fewer than maxLines newlines. Otherwise it lands
        // on the maxLines-th newline, so with 28 the first 28 lines are kept.
        var cutIndexLine = full.length
        for (i in full.indices) {
            if (full[i] == '\n') {
                lineCount++
                if (lineCount >= maxLines) {
                    cutIndexLine = i
                    break
                }
            }
        }

        // Clamp limit by maxChars
        var cutIndex = minOf(maxChars, cutIndexLine, full.length)

        // Avoid cutting exactly in middle of word if cutIndex < text length and > maxChars / 2
        if (cutIndex < full.length && cutIndex > maxChars / 2) {
            // lastIndexOf searches backward from cutIndex inclusive. A break is taken only if it
            // keeps more than half of maxChars: with 1500, a space at 700 is rejected (not above
            // 750) and the hard cut stays.
            val lastSpace = full.lastIndexOf(' ', cutIndex)
            val lastNewline = full.lastIndexOf('\n', cutIndex)
            val cleanBreak = maxOf(lastSpace, lastNewline)
            if (cleanBreak > maxChars / 2) {
                cutIndex = cleanBreak
            }
        }

        // Ensure URL spans are not cut jaggedly
        val crossingLink = formatted.links.find { cutIndex > it.start && cutIndex < it.end }
        // With the default 1500, a link starting after 500 is left out by cutting at its start,
        // while one starting at or before 500 is kept whole, which can push the preview past
        // maxChars.
        if (crossingLink != null) {
            // Cut before the link if it starts past a third of maxChars, otherwise keep the whole link
            cutIndex = if (crossingLink.start > maxChars / 3) crossingLink.start else crossingLink.end
        }

        // Example of the following step: "abc   def" cut at 6 gives "abc   ", whose trimmed length
        // 3 becomes the new cutIndex.
        cutIndex = cutIndex.coerceIn(0, full.length)
        // Spans and links are cut where the trimmed preview text ends.
        cutIndex = full.substring(0, cutIndex).trimEnd().length

        val previewText = full.substring(0, cutIndex).trimEnd() + ""
        // Spans starting at or after the cut are dropped and crossing spans are clipped, so a bold
        // span 10..40 with cut 25 becomes 10..25.
        val slicedSpans = formatted.spans.mapNotNull { span ->
            if (span.start >= cutIndex) null
            else {
                val adjustedEnd = minOf(span.end, cutIndex)
                span.copy(end = adjustedEnd)
            }
        }

        // Unlike spans, links are kept only when they lie fully inside the preview; a partial link
        // never survives.
        val slicedLinks = formatted.links.filter { it.end <= cutIndex }

        return FormattedMessage(
            displayText = previewText,
            spans = slicedSpans,
            links = slicedLinks
        )
    }

    fun estimatedReadLabel(formatted: FormattedMessage): String? {
        val words = Regex("").split(formatted.displayText).count { it.isNotBlank() }
        if (words < 160) return null
        // Minutes are words divided by 180, rounded up: 160 words gives (160 + 179) / 180 = 1 and
        // 400 words gives 579 / 180 = 3. Fewer than 160 words gives no label.
        val mins = maxOf((words + 179) / 180, 1)
        return "$mins min read"
    }

    fun prepareVoiceChunks(raw: String): List<String> {
        // Works on the plain display text, so markup markers are already gone before the speech
        // rewrites run.
        val plain = toPlainReadableText(raw)
        if (plain.isBlank()) return emptyList()

        // 1. Unicode NFKC Normalization
        var text = Normalizer.normalize(plain, Normalizer.Form.NFKC)

        // The rewrites below run in sequence, and each one sees the output of the previous ones,
        // so reordering them changes the result.
        text = Regex("").replace(text, " attached link ")

        text = Regex("").replace(text, "version $1")
        text = Regex("").replace(text, "for example")
        text = Regex("").replace(text, "that is")
        text = Regex("(?i)\\betc\\.").replace(text, "etcetera")
        text = Regex("").replace(text, "versus")

        // Special characters to sound-friendly words
        text = Regex("").replace(text, "with ")
        // Spaces around "and" keep "A&B" from becoming the single word "AandB".
        text = text.replace("&", " and ")
        text = text.replace("->", ", ")
        text = text.replace("=>", ", ")
        text = text.replace("", ", ")
        // Underscores become spaces so identifiers are read as separate words.
        text = text.replace("_", " ")
        text = text.replace("@", "")

        text = Regex("").replace(text, "$1")
        text = Regex("").replace(text, ", $1, ")
        text = Regex("").replace(text, ", ")

        text = Regex("").replace(text, "!")
        text = Regex("").replace(text, "?")

        // Group the lines of each paragraph into one spoken paragraph
        val rawParagraphs = Regex("").split(text)
        val consolidatedParagraphs = mutableListOf<String>()

        // Each paragraph is broken into lines, and every line is trimmed, cleaned and dropped if
        // nothing with a letter or digit remains.
        for (para in rawParagraphs) {
            val lines = para.split(*charArrayOf())
            val monologueLines = lines.mapNotNull { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@mapNotNull null

                val wasBullet = line.startsWith("") ||
                        line.startsWith("") ||
                        line.startsWith("") ||
                        line.startsWith("") ||
                        Regex("").matches(line)

                var cleanLine = line
                    .replace("", "")
                    .replace("", "")
                    .replace("", "")
                    .replace("", "")

                cleanLine = Regex("").replace(cleanLine, " ")

                cleanLine = Regex("").replace(cleanLine, " ")
                cleanLine = Regex("").replace(cleanLine, " ").trim()

                if (cleanLine.isEmpty()) return@mapNotNull null

                // Skip lines without any letter or digit
                val hasAlnum = cleanLine.any { it.isLetterOrDigit() }
                if (!hasAlnum) return@mapNotNull null

                // Close bullet lines with a period if they lack a closing mark
                if (wasBullet && cleanLine.last() !in charArrayOf()) {
                    cleanLine += "."
                }
                cleanLine
            }

            // A paragraph whose lines were all dropped produces nothing. Otherwise its lines are
            // joined with spaces and it gets a closing period when needed, so each spoken
            // paragraph ends as a sentence.
            if (monologueLines.isNotEmpty()) {
                // Join bullets or lines into a single monologue
                var paraText = monologueLines.joinToString(" ")
                paraText = Regex("").replace(paraText, "$1").trim()
                if (paraText.last() !in charArrayOf()) {
                    paraText += "."
                }
                consolidatedParagraphs.add(paraText)
            }
        }

        if (consolidatedParagraphs.isEmpty()) return emptyList()

        // Split long paragraphs into chunks of at most maxChars
        val chunks = mutableListOf<String>()
        // This local limit is separate from the maxChars parameter of slicePreview.
        val maxChars = 360

        for (para in consolidatedParagraphs) {
            if (para.length <= maxChars) {
                chunks.add(para)
            } else {
                // Pieces are packed greedily, and the buffer is flushed when adding the next piece
                // plus a space would exceed 360. Pieces of 200, 150 and 100 give 351 (200 + 1 +
                // 150), then 351 + 1 + 100 = 452 > 360 flushes, so the chunks are 351 and 100. A
                // single piece over 360 still forms its own chunk.
                val parts = Regex("").split(para)
                var currentBuff = StringBuilder()
                for (sentence in parts) {
                    if (currentBuff.isNotEmpty() && (currentBuff.length + sentence.length + 1 > maxChars)) {
                        chunks.add(currentBuff.toString().trim())
                        currentBuff = StringBuilder()
                    }
                    if (currentBuff.isNotEmpty()) currentBuff.append(" ")
                    currentBuff.append(sentence)
                }
                if (currentBuff.isNotEmpty()) {
                    chunks.add(currentBuff.toString().trim())
                }
            }
        }

        return chunks
    }

    /**
     * Fences are paired left to right: "```a```b```" gives one block "a" and leaves "b```" as
     * regular text. Only the opening fence is tested against URL ranges. An unmatched opener ends
     * the search, and the rest of the text, fence included, is parsed as regular text.
     */
    private fun findTripleBacktickBlocks(text: String): List<BlockRange> {
        val protectedLinks = LinkExtractor.findRawUrlRanges(text)
        val blocks = mutableListOf<BlockRange>()
        var cursor = 0
        while (cursor < text.length) {
            val open = text.indexOf("```", startIndex = cursor)
            if (open < 0) break

            // The search moves on by the fence's three characters, so a fence inside a URL is
            // never paired.
            if (isInsideAnyRange(open, protectedLinks)) {
                cursor = open + 3
                continue
            }

            val close = text.indexOf("```", startIndex = open + 3)
            if (close < 0) break

            blocks.add(
                BlockRange(
                    outerStart = open,
                    innerStart = open + 3,
                    innerEnd = close,
                    outerEnd = close + 3
                )
            )
            cursor = close + 3
        }
        return blocks
    }

    /**
     * Each piece is parsed on its own and rejoined with '\n' in the output, so inline markers
     * cannot pair across pieces.
     */
    private fun parseRegularSegment(
        segment: String,
        output: StringBuilder,
        spans: MutableList<FormattedSpan>
    ) {
        val lines = segment.split(*charArrayOf())
        lines.forEachIndexed { index, line ->
            if (index > 0) output.append('\n')
            parseSingleLine(line, output, spans)
        }
    }

    /**
     * Only the first matching prefix in the when is handled, which is why "- [ ] " has to be
     * tested before "- ".
     */
    private fun parseSingleLine(
        line: String,
        output: StringBuilder,
        spans: MutableList<FormattedSpan>
    ) {
        var content = line
        var isQuote = false
        when {
            content.startsWith("> ") -> {
                isQuote = true
                content = content.substring(2)
            }
            content == ">" -> {
                isQuote = true
                content = ""
            }
            content.startsWith("- [ ] ") -> content = "" + content.substring(6)
            content.startsWith("", ignoreCase = true) -> content = "" + content.substring(6)
            content.startsWith("- ") -> content = "" + content.substring(2)
            content.startsWith("* ") -> content = "" + content.substring(2)
        }

        // The quote span starts before the quote prefix is appended and ends after the inline
        // content. It is recorded only if something was written.
        val lineStartInOutput = output.length
        if (isQuote) {
            output.append("")
        }

        // URL ranges are computed on the stripped content, so their offsets line up with the
        // indices that parseInline walks.
        val protectedUrls = LinkExtractor.findRawUrlRanges(content)
        parseInline(
            text = content,
            start = 0,
            end = content.length,
            protectedUrls = protectedUrls,
            output = output,
            spans = spans
        )

        val lineEndInOutput = output.length
        if (isQuote && lineEndInOutput > lineStartInOutput) {
            spans.add(FormattedSpan(lineStartInOutput, lineEndInOutput, FormatSpanKind.QUOTE))
        }
    }

    /**
     * Walks text over [start, end) and appends to output. Emphasis content is parsed recursively,
     * so nested markers give nested spans, each inner span added before its outer one. Backtick
     * content is copied verbatim as inline code.
     */
    private fun parseInline(
        text: String,
        start: Int,
        end: Int,
        protectedUrls: List<IntRange>,
        output: StringBuilder,
        spans: MutableList<FormattedSpan>
    ) {
        var i = start
        while (i < end) {
            // A URL starting here and ending inside the window is copied whole. URL characters
            // reached any other way, such as a URL crossing the window edge, are copied one at a
            // time by the next branch.
            val protectedMatch = protectedUrls.firstOrNull { i == it.first && it.last < end }
            if (protectedMatch != null) {
                output.append(text.substring(protectedMatch.first, protectedMatch.last + 1))
                i = protectedMatch.last + 1
                continue
            }

            val c = text[i]
            when {
                isInsideAnyRange(i, protectedUrls) -> {
                    output.append(c)
                    i++
                }
                c == '`' -> {
                    // For "``", the second backtick sits at from and cannot close, so with no
                    // later backtick both are written literally.
                    val close = findClosingBacktick(text, i + 1, end, protectedUrls)
                    if (close > i + 1) {
                        val contentStart = output.length
                        output.append(text.substring(i + 1, close))
                        val contentEnd = output.length
                        if (contentEnd > contentStart) {
                            spans.add(FormattedSpan(contentStart, contentEnd, FormatSpanKind.INLINE_CODE))
                        }
                        i = close + 1
                    } else {
                        output.append(c)
                        i++
                    }
                }
                (c == '*' || c == '_' || c == '~') -> {
                    // Example: "*bold*" becomes "bold" with a BOLD span, while in "snake_case" the
                    // '_' follows a letter, cannot open, and stays literal.
                    if (canOpenInline(text, i, end)) {
                        val close = findClosingMarker(text, c, i + 1, end, protectedUrls)
                        if (close > i + 1) {
                            val kind = when (c) {
                                '*' -> FormatSpanKind.BOLD
                                '_' -> FormatSpanKind.ITALIC
                                else -> FormatSpanKind.STRIKETHROUGH
                            }
                            val contentStart = output.length
                            parseInline(
                                text = text,
                                start = i + 1,
                                end = close,
                                protectedUrls = protectedUrls,
                                output = output,
                                spans = spans
                            )
                            val contentEnd = output.length
                            if (contentEnd > contentStart) {
                                spans.add(FormattedSpan(contentStart, contentEnd, kind))
                            }
                            i = close + 1
                        } else {
                            output.append(c)
                            i++
                        }
                    } else {
                        output.append(c)
                        i++
                    }
                }
                else -> {
                    output.append(c)
                    i++
                }
            }
        }
    }

    /**
     * A marker opens when the next character inside the window is neither whitespace nor the same
     * marker, and the previous character, if any, is neither a letter or digit nor the same
     * marker. The previous character is read from text even when it lies before the window's
     * start.
     */
    private fun canOpenInline(text: String, index: Int, end: Int): Boolean {
        val marker = text[index]
        if (index + 1 >= end) return false
        val next = text[index + 1]
        if (next.isWhitespace() || next == marker) return false
        if (index == 0) return true
        val prev = text[index - 1]
        return !prev.isLetterOrDigit() && prev != marker
    }

    /**
     * This mirrors canOpenInline: the previous character must not be whitespace or the marker, and
     * the next one, if inside the window, must not be a letter, digit or the marker. The window's
     * last position can always close.
     */
    private fun canCloseInline(text: String, index: Int, end: Int): Boolean {
        val marker = text[index]
        if (index == 0) return false
        val prev = text[index - 1]
        if (prev.isWhitespace() || prev == marker) return false
        if (index + 1 >= end) return true
        val next = text[index + 1]
        return !next.isLetterOrDigit() && next != marker
    }

    /**
     * Returns the first position that can close, skipping URL characters, so "*a* b*" closes after
     * "a". It returns -1 when none is found, and the caller then writes the marker literally.
     */
    private fun findClosingMarker(
        text: String,
        marker: Char,
        from: Int,
        end: Int,
        protectedUrls: List<IntRange>
    ): Int {
        for (j in from until end) {
            if (isInsideAnyRange(j, protectedUrls)) continue
            if (text[j] == marker && canCloseInline(text, j, end)) {
                return j
            }
        }
        return -1
    }

    /**
     * The character at from itself is never taken as the closer, because j must be greater than
     * from.
     */
    private fun findClosingBacktick(
        text: String,
        from: Int,
        end: Int,
        protectedUrls: List<IntRange>
    ): Int {
        for (j in from until end) {
            if (isInsideAnyRange(j, protectedUrls)) continue
            if (text[j] == '`' && j > from) {
                return j
            }
        }
        return -1
    }

    /**
     * Linear scan over inclusive ranges; an empty list gives false.
     */
    private fun isInsideAnyRange(index: Int, ranges: List<IntRange>): Boolean {
        return ranges.any { index in it }
    }
}
