package com.example.ui.screens

// Maps a list index to the key of the item at that index.
private class ChannelItemKeyFunction(private val key: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must be within items or get throws; keys should be unique across the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
