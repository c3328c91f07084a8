/*
 * Fixed colour constants for a light and a dark palette, where each role has a main colour, a
 * colour for content drawn on it, a container tone and a content colour for that container; the
 * theme maps them into its two Material colour schemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Cobalt — primary
val CobaltPrimary = Color(0xFF0066FF)
/**
 * Used as onPrimary in the light scheme, for text and icons drawn on CobaltPrimary.
 */
val CobaltOnPrimary = Color(0xFFFFFFFF)
val CobaltPrimaryContainer = Color(0xFFDCEBFF)
val CobaltOnPrimaryContainer = Color(0xFF00327A)

// Sapphire — secondary
val SapphireSecondary = Color(0xFF0284C7)
val SapphireOnSecondary = Color(0xFFFFFFFF)
val SapphireSecondaryContainer = Color(0xFFE0F2FE)
val SapphireOnSecondaryContainer = Color(0xFF0C4A6E)

// Gold — tertiary
val GoldTertiary = Color(0xFFD97706)
val GoldOnTertiary = Color(0xFFFFFFFF)
val GoldTertiaryContainer = Color(0xFFFEF3C7)
val GoldOnTertiaryContainer = Color(0xFF78350F)

// Light surfaces
val LightBackground = Color(0xFFE5EAF2)
/**
 * Same value as LightOnSurface, so the content colour does not change between background and
 * surface.
 */
val LightOnBackground = Color(0xFF0B1220)
val LightSurface = Color(0xFFFFFFFF)
val LightOnSurface = Color(0xFF0B1220)
val LightSurfaceVariant = Color(0xFFDCE3EE)
val LightOnSurfaceVariant = Color(0xFF475569)
val LightOutline = Color(0xFF94A3B8)
val LightOutlineVariant = Color(0xFFBCC8D8)

// Dark surfaces
val DarkPrimary = Color(0xFF3B9EFF)
val DarkOnPrimary = Color(0xFF041D3D)
val DarkPrimaryContainer = Color(0xFF0E335C)
/**
 * Equals CobaltPrimaryContainer, and the other two dark on-container colours likewise reuse the
 * light container values.
 */
val DarkOnPrimaryContainer = Color(0xFFDCEBFF)

val DarkSecondary = Color(0xFF38BDF8)
val DarkOnSecondary = Color(0xFF072B40)
val DarkSecondaryContainer = Color(0xFF123047)
val DarkOnSecondaryContainer = Color(0xFFE0F2FE)

val DarkTertiary = Color(0xFFFBBF24)
val DarkOnTertiary = Color(0xFF3B2400)
val DarkTertiaryContainer = Color(0xFF422D05)
val DarkOnTertiaryContainer = Color(0xFFFEF3C7)

val DarkBackground = Color(0xFF05080F)
val DarkOnBackground = Color(0xFFF8FAFC)
val DarkSurface = Color(0xFF1A2230)
val DarkOnSurface = Color(0xFFF8FAFC)
val DarkSurfaceVariant = Color(0xFF253042)
val DarkOnSurfaceVariant = Color(0xFFAAB6C8)
val DarkOutline = Color(0xFF4B5A70)
val DarkOutlineVariant = Color(0xFF334155)

// Verified badge
val VerifiedBadgeBlue = Color(0xFF0066FF)
/**
 * Only the light scheme sets error to this, so the dark scheme keeps darkColorScheme's default
 * error colour.
 */
val ErrorRed = Color(0xFFDC2626)
