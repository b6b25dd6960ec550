package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── Studio palette: dark surfaces with neon accents ─────────────────────────
val neonCyan = Color(0xFF22D3EE)
val neonPink = Color(0xFFF472B6)
val neonPurple = Color(0xFFA78BFA)
val neonAmber = Color(0xFFFBBF24)
val studioBackground = Color(0xFF0B0D17)
val studioSurfaceCard = Color(0xFF1A1E2E)
val studioSurfaceElevated = Color(0xFF2A2F45)
val textPrimary = Color(0xFFF8FAFC)
val textSecondary = Color(0xFFCBD5E1)
val textMuted = Color(0xFF94A3B8)
