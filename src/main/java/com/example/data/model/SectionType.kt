/*
 * Lists the kinds of song section, each pairing a label with a default ARGB color stored as a
 * Long, which is turned into a Compose Color only when asked for.
 */
package com.example.data.model

import androidx.compose.ui.graphics.Color

// ── Enum: SectionType ────────────────────────────────────────────────────────
enum class SectionType(private val displayName: String, val defaultColorHex: Long) {
    INTRO("Intro",       0xFF06B6D4),  // Cyan
    VERSE("Verse",       0xFF3B82F6),  // Blue
    PRE_CHORUS("Pre-Chorus", 0xFFF59E0B),  // Amber
    CHORUS("Chorus",     0xFFEC4899),  // Pink
    BRIDGE("Bridge",     0xFF10B981),  // Emerald
    SOLO("Solo / Drop",  0xFF8B5CF6),  // Violet
    OUTRO("Outro",       0xFF64748B),  // Slate
    BREAK("Break",       0xFF14B8A6),  // Teal
    PART("Section",      0xFF94A3B8);  // Gray

    fun getDisplayName(): String = displayName
    /**
     * Color(Long) reads the value as 0xAARRGGBB, so the leading FF in every entry makes each color
     * fully opaque.
     */
    fun toComposeColor(): Color = Color(defaultColorHex)
}
