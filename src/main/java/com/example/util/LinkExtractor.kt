package com.example.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.data.model.ChannelEntity
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Holds no mutable state; apart from constants, the only stored value is the compiled urlRegex.
 */
object LinkExtractor {

    /**
     * The normalized username is appended right after channel= with no URL encoding.
     */
    const val CHANNEL_WEB_LINK_PREFIX = "https://downloads.example/?channel="
    const val CHANNEL_SCHEME_PREFIX = "wohchat://c/"
    const val OFFICIAL_DOWNLOAD_URL = "https://downloads.example"

    /**
     * A blank normalized username falls back to the default channel, so the link still names a
     * channel.
     */
    fun buildChannelWebUrl(username: String): String {
        val normalized = SecurityUtil.normalizeChannelUsername(username).ifBlank { ChannelEntity.DEFAULT_CHANNEL_USERNAME }
        return "$CHANNEL_WEB_LINK_PREFIX$normalized"
    }

    fun buildChannelDeepLinkUrl(username: String): String {
        val normalized = SecurityUtil.normalizeChannelUsername(username).ifBlank { ChannelEntity.DEFAULT_CHANNEL_USERNAME }
        return "$CHANNEL_SCHEME_PREFIX$normalized"
    }

    /**
     * Returns a handle only if SecurityUtil normalizes it and then accepts it as valid; any other
     * outcome, including unparsable input or a foreign host, gives null.
     */
    fun extractChannelHandleFromUri(rawUrlOrUri: String?): String? {
        val input = rawUrlOrUri?.trim().orEmpty()
        if (input.isEmpty()) return null

        val candidate = when {
            input.contains("://") -> input
            input.startsWith("downloads.example", ignoreCase = true) ||
                input.startsWith("www.downloads.example", ignoreCase = true) -> "https://$input"
            else -> return null
        }

        // java.net.URI throws on malformed input, such as text containing spaces, and runCatching
        // turns that into null.
        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        // For some URIs the host is null, so the authority is used in its place.
        val host = (uri.host ?: uri.authority)?.lowercase(Locale.ROOT)?.removePrefix("").orEmpty()
        val path = uri.path.orEmpty().trim(*charArrayOf())
        val pathSegments = path.split(*charArrayOf()).filter { it.isNotBlank() }
        // The raw query keeps its percent-escapes; extractQueryParam decodes each value it
        // returns.
        val query = uri.rawQuery

        // True only when there are at least two path segments and the first is a prefix marker;
        // the second segment is then taken as the handle.
        fun hasChannelPrefix(): Boolean {
            if (pathSegments.size < 2) return false
            val head = pathSegments[0]
            return head.equals("", ignoreCase = true) || head.equals("channel", ignoreCase = true)
        }

        // Only the wohchat, http and https schemes can yield a handle. The candidate picked here
        // is then normalized and validated before it is returned.
        return when (scheme) {
            "wohchat" -> {
                when (host) {
                    "", "channel" -> pathSegments.firstOrNull()
                    "open" -> {
                        // Query parameters are tried first, in order, and the first path segment
                        // is the last fallback.
                        extractQueryParam(query, "channel")
                            ?: extractQueryParam(query, "")
                            ?: extractQueryParam(query, "")
                            ?: pathSegments.firstOrNull()
                    }
                    else -> {
                        when {
                            host.isNotBlank() && pathSegments.isEmpty() -> host
                            hasChannelPrefix() -> pathSegments[1]
                            else -> pathSegments.firstOrNull()
                        }
                    }
                }
            }
            "http", "https" -> {
                // Other hosts give null even if they carry a channel parameter.
                if (host != "downloads.example") {
                    null
                } else {
                    when {
                        extractQueryParam(query, "channel") != null -> extractQueryParam(query, "channel")
                        extractQueryParam(query, "") != null -> extractQueryParam(query, "")
                        hasChannelPrefix() -> pathSegments[1]
                        // A single segment such as /@news is passed on, with its @, to
                        // normalizeChannelUsername.
                        pathSegments.size == 1 && pathSegments[0].startsWith("@") -> pathSegments[0]
                        else -> null
                    }
                }
            }
            else -> null
        }?.let { rawHandle ->
            SecurityUtil.normalizeChannelUsername(rawHandle).takeIf { SecurityUtil.isValidChannelUsername(it) }
        }
    }

    /**
     * URLs rejected by normalizeSafeHttpUrl are dropped silently, so only http(s) links are
     * opened.
     */
    fun openInExternalBrowser(context: Context, rawUrl: String) {
        val safeUrl = normalizeSafeHttpUrl(rawUrl) ?: return
        val baseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl))

        // Prefer the first handler that is not this app itself.
        val externalBrowserPackage = runCatching {
            // The intent is pinned to the first resolved activity whose package is not this app.
            // If there is none or the query throws, the intent stays unpinned and the system
            // resolves it.
            context.packageManager
                .queryIntentActivities(baseIntent, 0)
                .firstOrNull { info ->
                    info.activityInfo?.packageName != context.packageName
                }
                ?.activityInfo
                ?.packageName
        }.getOrNull()

        if (!externalBrowserPackage.isNullOrBlank()) {
            baseIntent.setPackage(externalBrowserPackage)
        }
        // Failures such as no matching activity are swallowed, so nothing is reported to the
        // caller.
        runCatching { context.startActivity(baseIntent) }
    }

    /**
     * Returns the decoded value of the first pair whose name matches the key, ignoring case. For
     * example, "Channel=my%20news" with key "channel" gives "my news". Pairs with no name or no
     * '=' are skipped, and a value that fails to decode is returned raw.
     */
    private fun extractQueryParam(rawQuery: String?, key: String): String? {
        if (rawQuery.isNullOrBlank()) return null
        rawQuery.split(*charArrayOf()).forEach { pair ->
            val idx = pair.indexOf('=')
            if (idx <= 0) return@forEach
            val name = pair.substring(0, idx)
            if (name.equals(key, ignoreCase = true)) {
                val rawValue = pair.substring(idx + 1)
                return runCatching {
                    URLDecoder.decode(rawValue, Charsets.UTF_8.name())
                }.getOrElse { rawValue }
            }
        }
        return null
    }

    private val urlRegex = Regex(
        "(?i)(?:wohchat://|https?://|www\\.|drive\\.google\\.com/|docs\\.google\\.com/)[^\\s<>\\]\\)\"']+"
    )

    /**
     * Ranges are end-exclusive and follow text order. They keep only candidates that pass as a web
     * link or a channel link, and they measure the trimmed length.
     */
    fun findRawUrlRanges(text: String): List<IntRange> {
        if (text.isBlank()) return emptyList()

        val ranges = mutableListOf<IntRange>()
        val matches = urlRegex.findAll(text)
        for (match in matches) {
            val start = match.range.first
            if (start > 0 && text[start - 1].isLetterOrDigit()) {
                continue
            }

            val raw = trimTrailingDecorations(match.value)
            if (raw.isEmpty()) continue

            // Both checks are needed because a wohchat link fails normalizeSafeHttpUrl but can
            // still pass as a channel link.
            val hasSafeWebLink = normalizeSafeHttpUrl(raw) != null
            val hasChannelLink = extractChannelHandleFromUri(raw) != null
            if (!hasSafeWebLink && !hasChannelLink) continue

            ranges.add(start until (start + raw.length))
        }

        return ranges
    }

    /**
     * Returns normalized links in first-seen order. Wohchat links are rebuilt into the canonical
     * deep-link form, so different spellings of the same channel collapse into one entry.
     */
    fun extractLinks(message: String): List<ExtractedLink> {
        if (message.isBlank()) return emptyList()

        val uniqueUrls = LinkedHashSet<String>()
        val out = mutableListOf<ExtractedLink>()
        val matches = urlRegex.findAll(message)

        for (match in matches) {
            val start = match.range.first
            if (start > 0 && message[start - 1].isLetterOrDigit()) {
                continue
            }

            val trimmed = trimTrailingDecorations(match.value)
            val channelHandle = extractChannelHandleFromUri(trimmed)
            val normalized = when {
                trimmed.startsWith("wohchat://", ignoreCase = true) ->
                    channelHandle?.let { buildChannelDeepLinkUrl(it) }
                else -> normalizeSafeHttpUrl(trimmed)
            } ?: continue

            // LinkedHashSet.add returns false for an already-seen URL.
            if (!uniqueUrls.add(normalized)) continue
            out.add(classifyLink(normalized, channelHandle))
        }
        return out
    }

    fun trimTrailingDecorations(raw: String): String {
        return raw.trimEnd(*charArrayOf())
    }

    fun normalizeSafeHttpUrl(rawUrl: String): String? {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) return null

        val lower = trimmed.lowercase(Locale.ROOT)
        val blockedSchemes = listOf("javascript:", "data:", "file:", "intent:", "wohchat:")
        // The check runs on the lowercased text before any prefix is added, so these schemes are
        // rejected whatever their case. Wohchat links never count as web links.
        if (blockedSchemes.any { lower.startsWith(it) }) return null

        val withScheme = when {
            lower.startsWith("http://") || lower.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }

        val parsed = runCatching { URI(withScheme) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        // java.net.URI leaves the host null for some authorities, such as a host containing an
        // underscore, and those are rejected.
        if (parsed.host.isNullOrBlank()) return null

        return withScheme
    }

    fun normalizeImageUrl(rawUrl: String): String? {
        val normalized = normalizeSafeHttpUrl(rawUrl) ?: return null

        val driveFilePattern = Regex("(?i)^https?://drive\\.google\\.com/file/d/([a-zA-Z0-9_-]+)")
        val driveFileMatch = driveFilePattern.find(normalized)
        if (driveFileMatch != null) {
            val fileId = driveFileMatch.groupValues[1]
            return "https://drive.google.com/uc?export=view&id=$fileId"
        }

        // The id stops at the first character outside [A-Za-z0-9_-], so a trailing "&usp=sharing"
        // is dropped.
        val driveOpenPattern = Regex("(?i)^https?://drive\\.google\\.com/open\\?id=([a-zA-Z0-9_-]+)")
        val driveOpenMatch = driveOpenPattern.find(normalized)
        if (driveOpenMatch != null) {
            val fileId = driveOpenMatch.groupValues[1]
            return "https://drive.google.com/uc?export=view&id=$fileId"
        }

        return normalized
    }

    /**
     * Produces the readable body, then a source line, then the channel web link if a username is
     * given, and then the download link.
     */
    fun buildPostShareText(
        rawMessage: String,
        channelName: String,
        channelUsername: String = "",
    ): String {
        // If the formatter yields blank text, the trimmed raw message is used in its place.
        val readable = MessageFormatter.toPlainReadableText(rawMessage).ifBlank { rawMessage.trim() }
        val normalizedUsername = SecurityUtil.normalizeChannelUsername(channelUsername)
        val usernameSuffix = if (normalizedUsername.isNullOrBlank()) "" else " (@$normalizedUsername)"
        val source = if (channelName.equals("", ignoreCase = true)) {
            "Shared from WohChat$usernameSuffix"
        } else {
            "Shared from $channelName$usernameSuffix"
        }

        return buildString {
            append(readable)
            append("")
            append(source)
            append("\n")
            if (!normalizedUsername.isNullOrBlank()) {
                append("Channel: ")
                append(buildChannelWebUrl(normalizedUsername))
                append("\nDownload: ")
                append(OFFICIAL_DOWNLOAD_URL)
            } else {
                append("Download: ")
                append(OFFICIAL_DOWNLOAD_URL)
            }
        }
    }

    /**
     * With a username the invite lists the web link, the deep link and the download link on
     * separate lines; without one it lists only the download link.
     */
    fun buildAppInviteText(
        channelName: String,
        channelUsername: String = "",
    ): String {
        val normalizedUsername = SecurityUtil.normalizeChannelUsername(channelUsername)
        val usernameSuffix = if (normalizedUsername.isNullOrBlank()) "" else " (@$normalizedUsername)"
        val title = if (channelName.equals("", ignoreCase = true)) {
            usernameSuffix
        } else {
            "$channelName$usernameSuffix"
        }

        return if (!normalizedUsername.isNullOrBlank()) {
            "Join $title for live updates & resources!\nOpen channel: ${buildChannelWebUrl(normalizedUsername)}\nApp direct link: ${buildChannelDeepLinkUrl(normalizedUsername)}\nDownload WohChat: $OFFICIAL_DOWNLOAD_URL"
        } else {
            "Join $title for live updates & resources!\nDownload WohChat: $OFFICIAL_DOWNLOAD_URL"
        }
    }

    /**
     * A handle takes precedence over the host. Even for a wohchat URL, the display URL becomes the
     * web channel link and the host is fixed to the site host.
     */
    private fun classifyLink(url: String, channelHandle: String?): ExtractedLink {
        if (!channelHandle.isNullOrBlank()) {
            return ExtractedLink(
                url = url,
                displayUrl = buildChannelWebUrl(channelHandle),
                host = "downloads.example",
                title = "WohChat Channel (@$channelHandle)",
                kind = ExtractedLinkKind.CHANNEL_LINK
            )
        }

        val parsed = runCatching { URI(url) }.getOrNull()
        val host = parsed?.host?.removePrefix("")?.lowercase(Locale.ROOT).orEmpty()

        val kind = when {
            // Docs is checked before Drive, and both use substring matching on the lowercased
            // host.
            host.contains("docs.google.com") -> ExtractedLinkKind.DRIVE_DOC
            host.contains("drive.google.com") -> ExtractedLinkKind.DRIVE_MEDIA
            else -> ExtractedLinkKind.WEB_LINK
        }

        val title = when (kind) {
            ExtractedLinkKind.DRIVE_MEDIA -> "Google Drive File"
            ExtractedLinkKind.DRIVE_DOC -> "Google Docs File"
            ExtractedLinkKind.CHANNEL_LINK -> "WohChat Channel"
            // A web link is titled with its host, or "Web Link" when parsing produced no host.
            ExtractedLinkKind.WEB_LINK -> if (host.isBlank()) "Web Link" else host
        }

        // When there is no host, the full URL stands in for it.
        return ExtractedLink(
            url = url,
            displayUrl = url,
            host = host.ifBlank { url },
            title = title,
            kind = kind
        )
    }
}
