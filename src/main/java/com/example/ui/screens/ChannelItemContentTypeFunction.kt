package com.example.ui.screens

// Maps a list index to the content type of the item at that index.
private class ChannelItemContentTypeFunction(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws instead of returning a type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
