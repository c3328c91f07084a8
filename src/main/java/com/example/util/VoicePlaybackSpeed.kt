package com.example.util

/** Speech rates for [PostVoiceReader]; [next] cycles through them and wraps to the first. */
enum class VoicePlaybackSpeed(val rate: Float) {
    NORMAL(1.0f),
    FAST(1.25f),
    FASTER(1.5f);

    fun next(): VoicePlaybackSpeed = entries[(ordinal + 1) % entries.size]
}
