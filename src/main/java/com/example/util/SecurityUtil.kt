/*
 * Groups stateless checks over strings and counters. The two emoji/control functions walk text one
 * code point at a time and share isEmojiCodePoint, so detecting and stripping agree on what is
 * rejected. The username functions each trim, drop one leading '@' and lowercase with Locale.ROOT
 * before their own step. The lockout schedule and the remaining-time formatter both work in
 * milliseconds.
 */
package com.example.util

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Client-side security helpers: hashing, PIN/passcode/username validation,
 * emoji/control-character filtering and lockout timing.
 */
object SecurityUtil {

    const val MAX_ATTEMPTS_BEFORE_LOCKOUT = 3
    const val PIN_LENGTH = 14
    const val CHANNEL_PASSCODE_MIN_LENGTH = 13
    const val CHANNEL_PASSCODE_MAX_LENGTH = 64

    @Throws(NoSuchAlgorithmException::class)
    fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun isValidAdminPinFormat(pin: String): Boolean {
        val trimmed = pin.trim()
        // Surrounding whitespace is ignored, and isDigit accepts any Unicode decimal digit, not
        // only 0-9.
        return trimmed.length == PIN_LENGTH && trimmed.all { it.isDigit() }
    }

    fun isValidChannelPasscode(passcode: String): Boolean {
        val trimmed = passcode.trim()
        // Length is measured after trimming and both bounds are inclusive, so 13 and 64 characters
        // pass.
        return trimmed.length in CHANNEL_PASSCODE_MIN_LENGTH..CHANNEL_PASSCODE_MAX_LENGTH &&
            !containsEmojiOrControl(trimmed)
    }

    /** True if [text] contains any emoji, symbol, or control codepoint that must be rejected. */
    fun containsEmojiOrControl(text: String): Boolean {
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val charCount = Character.charCount(codePoint)
            if (Character.isISOControl(codePoint) || isEmojiCodePoint(codePoint)) return true
            // Stepping by charCount keeps surrogate pairs whole: for a letter followed by an
            // emoji, index goes 0, 1, then 3.
            index += charCount
        }
        return false
    }

    /**
     * Removes any emoji/control codepoints from [text], preserving all other characters.
     */
    fun stripEmojisAndControl(text: String): String {
        val sanitized = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val charCount = Character.charCount(codePoint)
            if (!Character.isISOControl(codePoint) && !isEmojiCodePoint(codePoint)) {
                sanitized.appendCodePoint(codePoint)
            }
            index += charCount
        }
        return sanitized.toString()
    }

    private fun isEmojiCodePoint(codePoint: Int): Boolean {
        // Paired surrogates are already joined into one code point by codePointAt, so the
        // SURROGATE check only catches unpaired halves; OTHER_SYMBOL also rejects symbols outside
        // the listed ranges.
        return codePoint in 0x1F000..0x1FAFF ||
            codePoint in 0x2600..0x27BF ||
            codePoint in 0x2300..0x23FF ||
            codePoint in 0x2B00..0x2BFF ||
            codePoint in 0xFE00..0xFE0F ||
            codePoint == 0x200D ||
            codePoint == 0x20E3 ||
            Character.getType(codePoint) == Character.SURROGATE.toInt() ||
            Character.getType(codePoint) == Character.OTHER_SYMBOL.toInt()
    }

    /**
     * Normalizes a public channel username: trims, strips a leading '@', lowercases,
     * drops characters outside [a-z0-9_] and keeps at most 28 characters.
     */
    fun normalizeChannelUsername(raw: String): String =
        raw.trim().removePrefix("@").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "").take(28)

    /**
     * Requires 3 to 28 characters; normalizeChannelUsername caps the length at 28 but can return
     * fewer than 3.
     */
    private val usernameRegex = Regex("^[a-z0-9_]{3,28}$")

    fun isValidChannelUsername(raw: String): Boolean =
        usernameRegex.matches(raw.trim().removePrefix("@").lowercase(Locale.ROOT))

    fun formatHandle(username: String): String = "@${username.trim().removePrefix("@").lowercase(Locale.ROOT)}"

    /**
     * Lockout durations (in milliseconds) after crossing [MAX_ATTEMPTS_BEFORE_LOCKOUT].
     * Returns 0 when no lockout is required yet.
     */
    fun lockoutDurationMillis(failedAttempts: Int): Long {
        return when {
            // With the limit of 3, failure 5 is limit + 2 and locks for two minutes; 9 or more
            // failures lock for a day.
            failedAttempts <= MAX_ATTEMPTS_BEFORE_LOCKOUT -> 0L
            failedAttempts == MAX_ATTEMPTS_BEFORE_LOCKOUT + 1 -> 30_000L
            failedAttempts == MAX_ATTEMPTS_BEFORE_LOCKOUT + 2 -> 2 * 60_000L
            failedAttempts == MAX_ATTEMPTS_BEFORE_LOCKOUT + 3 -> 5 * 60_000L
            failedAttempts == MAX_ATTEMPTS_BEFORE_LOCKOUT + 4 -> 15 * 60_000L
            failedAttempts == MAX_ATTEMPTS_BEFORE_LOCKOUT + 5 -> 60 * 60_000L
            else -> 24 * 60 * 60_000L
        }
    }

    fun formatRemainingTime(remainingMillis: Long): String {
        // Rounds up to whole seconds and clamps negatives to zero: 61_500 ms gives 62 s, shown as
        // 01:02, while 1 ms shows 1s.
        val totalSeconds = maxOf((remainingMillis + 999) / 1000, 0L)
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return if (minutes > 0) {
            "%02d:%02d".format(minutes, seconds)
        } else {
            "${seconds}s"
        }
    }
}
