/*
 * Three theme choices, each carrying a label shown to the user.
 */
package com.example.data.local

enum class ThemePreference(val label: String) {
    SYSTEM("System default"),
    LIGHT("Light"),
    DARK("Dark"),
}
