/*
 * Three filter choices, each carrying the label text shown for it.
 */
package com.example.ui.screens

internal enum class ChannelFilter(val label: String) {
    ALL("All Posts"),
    SAVED("Saved"),
    LINKS("With Links"),
}
