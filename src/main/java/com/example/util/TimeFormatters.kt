package com.example.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TimeFormatters {
    /** Date and time of [millis] in the device's zone and locale, e.g. "12 Mar 2025, 4:05 PM". */
    fun formatExactTime(millis: Long): String {
        val formatter = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale.getDefault())
        return formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
    }
}
