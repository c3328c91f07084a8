package com.example.util

enum class ExtractedLinkKind {
    WEB_LINK,
    DRIVE_MEDIA,
    DRIVE_DOC,
    CHANNEL_LINK,
}

/**
 * A link found in a post. [url] is the normalized link: a channel's deep link or channel web URL
 * for [ExtractedLinkKind.CHANNEL_LINK], otherwise a safe http(s) URL. [displayUrl] is what is shown
 * (a channel's web URL for channel links).
 */
data class ExtractedLink(
    val url: String,
    val displayUrl: String,
    val host: String,
    val title: String,
    val kind: ExtractedLinkKind,
) {
    /**
     * The URL to open: channel links open in the app through their own URL (its deep link or the
     * channel web URL the app handles), web links open in the browser.
     */
    val openUrl: String
        get() = url
}
