package com.example.data.model

// ── Camelot DJ Compatibility ────────────────────────────────────────────────
data class CamelotInfo(
    val code: String,              // "8A", "5B", etc.
    val standardKey: String,       // "Am", "C"
    val relativeKey: String,       // "C", "Am"
    val compatibleEnergyBoost: String,
    val compatibleEnergyDrop: String,
    val compatibleKeys: List<String>,
)
