package com.example.ui.screens

// Default content type for list items: none.
private object ChannelItemNoContentType : (Any?) -> Void? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
