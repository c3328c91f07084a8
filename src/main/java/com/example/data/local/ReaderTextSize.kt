/*
 * Three reader text sizes, each pairing a display label with a scale multiplier.
 */
package com.example.data.local

enum class ReaderTextSize(
    val label: String,
    val scale: Float,
) {
    COMPACT("Compact", 0.92f),
    STANDARD("Standard", 1.0f),
    LARGE("Large", 1.15f),
}
