/*
 * Draws a song's sections as a tappable ribbon with a playhead and as a list of detail cards, and
 * reports user actions back through two callbacks. SongStructureTimeline first works out the
 * current section from currentPositionMs. The ribbon and the cards then compare each section with
 * that section and with loopingSection to choose their fill, border and badges. Seeking and
 * looping are left to the caller: ribbon taps, card clicks and the jump button call
 * onSectionClick, and the loop button calls onToggleLoop. Highlights only change when the caller
 * recomposes this with a new position or looping section.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.SongSection
import com.example.ui.theme.neonAmber
import com.example.ui.theme.neonCyan
import com.example.ui.theme.neonPurple
import com.example.ui.theme.studioSurfaceCard
import com.example.ui.theme.studioSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Expects sections in time order, with startMs and endMs on the same millisecond scale as
 * totalDurationMs and currentPositionMs; loopingSection is null when nothing loops.
 */
@Composable
fun SongStructureTimeline(
    sections: List<SongSection>,
    totalDurationMs: Long,
    currentPositionMs: Long,
    loopingSection: SongSection?,
    onSectionClick: (SongSection) -> Unit,
    onToggleLoop: (SongSection) -> Unit,
    modifier: Modifier = Modifier
) {
    // Draws nothing when there are no sections or the duration is not positive, which also keeps
    // every later division by totalDurationMs away from zero.
    if (sections.isEmpty() || totalDurationMs <= 0L) return

    // Uses a half-open range, so a position on a boundary belongs to the later section: with
    // sections 0–30000 and 30000–60000, a position of 30000 selects the second. A position before,
    // after or between all ranges falls back to the last section, and since the list is non-empty
    // here, the result is always a section.
    val currentSection = sections.find {
        currentPositionMs >= it.startMs && currentPositionMs < it.endMs
    } ?: sections.lastOrNull()

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // Header Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.GraphicEq,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = neonCyan
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Song Structure Analysis",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary
                )
            }

            // The "Now" chip takes its tint from the section type, with a 20% alpha fill and a 50%
            // alpha outline of the same color.
            if (currentSection != null) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(currentSection.type.toComposeColor().copy(alpha = 0.2f))
                        .border(1.dp, currentSection.type.toComposeColor().copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "Now: ${currentSection.name}",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = currentSection.type.toComposeColor()
                    )
                }
            }
        }

        // Compact Timeline Ribbon (tap to seek)
        val ribbonHeight = 38.dp
        // pointerInput is keyed on totalDurationMs and sections, so the tap detector restarts and
        // sees fresh values whenever either changes.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(ribbonHeight)
                .clip(RoundedCornerShape(8.dp))
                .background(studioSurfaceElevated)
                .pointerInput(totalDurationMs, sections) {
                    // Turns the tap's x position into a fraction of the ribbon width, clamped to
                    // 0..1, and scales it to a time. For example, a tap at x=100 on a 400px ribbon
                    // of a 200000 ms song gives fraction 0.25 and targetMs 50000.
                    detectTapGestures { offset ->
                        val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                        val targetMs = (totalDurationMs * fraction).toLong()
                        // This lookup uses a closed range, so a tap exactly on a shared boundary
                        // matches the earlier section. A time that falls in a gap between sections
                        // matches none, and no callback fires.
                        sections.find { targetMs >= it.startMs && targetMs <= it.endMs }?.let {
                            onSectionClick(it)
                        }
                    }
                }
                .testTag("structure_timeline_ribbon")
        ) {
            // Each section becomes one segment. Row weights are shared out by their sum, so
            // segment widths follow each section's share of the total duration.
            Row(modifier = Modifier.matchParentSize()) {
                sections.forEach { section ->
                    val isCurrent = section == currentSection
                    // Both highlight flags compare with ==, so SongSection's own equality decides
                    // which segment counts as current or looping.
                    val isLooping = section == loopingSection
                    // A floor of 0.02 keeps very short or zero-length sections visible. For
                    // example, 1000 ms of a 200000 ms song is 0.005 and is raised to 0.02. When a
                    // floor applies, widths no longer match time exactly, so the playhead, which
                    // uses the raw time fraction, can sit slightly off a segment's edge.
                    val ratio = (section.durationMs.toFloat() / totalDurationMs).coerceAtLeast(0.02f)

                    // The border is chosen in a fixed order: looping wins (2dp amber), then
                    // current (1.5dp white), then a thin dark outline. The fill is also more
                    // opaque for the current section.
                    Box(
                        modifier = Modifier
                            .weight(ratio)
                            .height(ribbonHeight)
                            .background(section.type.toComposeColor().copy(alpha = if (isCurrent) 0.85f else 0.4f))
                            .border(
                                width = if (isLooping) 2.dp else if (isCurrent) 1.5.dp else 0.5.dp,
                                color = if (isLooping) neonAmber else if (isCurrent) Color.White else Color.Black.copy(alpha = 0.3f)
                            )
                            .clickable { onSectionClick(section) },
                        contentAlignment = Alignment.Center
                    ) {
                        // A single line keeps narrow segments from growing taller than the ribbon;
                        // long names are cut off rather than wrapped.
                        Text(
                            text = section.name,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                            fontSize = 10.sp,
                            color = Color.White,
                            maxLines = 1
                        )
                    }
                }
            }

            // Progress Playhead on ribbon
            Canvas(modifier = Modifier.matchParentSize()) {
                // The Canvas comes after the Row in the Box, so the playhead is drawn over the
                // segments. Its x position is the clamped time fraction times the width: 50000 of
                // 200000 ms on 400px puts the line at x=100.
                val progress = (currentPositionMs.toFloat() / totalDurationMs).coerceIn(0f, 1f)
                val xPos = size.width * progress
                drawLine(
                    color = Color.White,
                    start = Offset(xPos, 0f),
                    end = Offset(xPos, size.height),
                    strokeWidth = 3f
                )
            }
        }

        // Separates the ribbon from the list of cards below it.
        Spacer(modifier = Modifier.height(14.dp))

        // Detailed Section Cards / List
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Builds one card per section, in list order, using the same current and looping
            // checks as the ribbon.
            sections.forEach { section ->
                val isCurrent = section == currentSection
                val isLooping = section == loopingSection
                val sColor = section.type.toComposeColor()

                // The card border fades between amber for looping, the section color for current,
                // and the plain surface color otherwise. The animation state belongs to this
                // position in the loop, not to a particular section object.
                val animatedBorderColor by animateColorAsState(
                    targetValue = if (isLooping) neonAmber else if (isCurrent) sColor else studioSurfaceElevated,
                    label = "border_color"
                )

                // The test tag lowercases the name and replaces spaces with underscores, so "Verse
                // 1" becomes section_card_verse_1. The border is thicker and the container fully
                // opaque for current or looping cards, and the animated color runs through a
                // horizontal gradient to 40% alpha.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("section_card_${section.name.replace(" ", "_").lowercase()}")
                        .clickable { onSectionClick(section) },
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isCurrent) studioSurfaceCard else studioSurfaceCard.copy(alpha = 0.65f)
                    ),
                    border = CardDefaults.outlinedCardBorder().copy(
                        width = if (isCurrent || isLooping) 1.5.dp else 1.dp,
                        brush = Brush.horizontalGradient(listOf(animatedBorderColor, animatedBorderColor.copy(alpha = 0.4f)))
                    )
                ) {
                    // Lays out three parts in a row: a colored type dot, a weighted text column
                    // that takes the spare width, and the two control buttons.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Visual Type Indicator Dot
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .clip(CircleShape)
                                .background(sColor)
                        )

                        Spacer(modifier = Modifier.width(12.dp))

                        // Description and Metadata
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = section.name,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = textPrimary
                                )
                                // The time range text comes from the section's own formatRange.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(studioSurfaceElevated)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = section.formatRange(),
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Medium,
                                        color = neonCyan
                                    )
                                }

                                // Only the section equal to loopingSection shows the amber badge,
                                // which matches the amber border on the ribbon and the card.
                                if (isLooping) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(neonAmber.copy(alpha = 0.2f))
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            text = "LOOP ACTIVE",
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.Bold,
                                            color = neonAmber
                                        )
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(4.dp))

                            // The description is always shown, with no check for empty text.
                            Text(
                                text = section.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = textSecondary
                            )

                            Spacer(modifier = Modifier.height(6.dp))

                            // Energy Row
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Energy Level Gauge
                                Text(
                                    text = "Energy ${(section.energy * 100).toInt()}%",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = textMuted
                                )
                                // Energy is shown as a fraction of a full bar. The percentage
                                // label beside it is truncated by toInt, so 0.756 reads as 75%.
                                LinearProgressIndicator(
                                    progress = { section.energy },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(4.dp)
                                        .clip(RoundedCornerShape(2.dp)),
                                    color = sColor,
                                    trackColor = studioSurfaceElevated
                                )
                            }

                            // Chord progression
                            if (section.chordProgression.isNotBlank()) {
                                // The chord line and the spacing above it appear only when
                                // chordProgression has non-whitespace text.
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = "Chords: ${section.chordProgression}",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Medium,
                                    color = neonPurple
                                )
                            }
                        }

                        // Controls (Loop / Jump)
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This only asks the caller to toggle looping. The icon turns amber
                            // once the caller passes this section back as loopingSection. Its test
                            // tag uses the raw name, unlike the card tag.
                            IconButton(
                                onClick = { onToggleLoop(section) },
                                modifier = Modifier.testTag("loop_button_${section.name}")
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Loop,
                                    contentDescription = "Loop Section",
                                    tint = if (isLooping) neonAmber else textMuted
                                )
                            }

                            // Sends the same request as tapping the card or its ribbon segment.
                            // The icon is tinted cyan only while this section is the current one.
                            IconButton(
                                onClick = { onSectionClick(section) },
                                modifier = Modifier.testTag("jump_button_${section.name}")
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = "Jump to Section",
                                    tint = if (isCurrent) neonCyan else textSecondary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
