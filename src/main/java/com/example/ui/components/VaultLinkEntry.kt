package com.example.ui.components

import com.example.util.ExtractedLink

// A link together with the time of the post it came from.
internal data class VaultLinkEntry(
    val link: ExtractedLink,
    val postedAt: Long,
)
