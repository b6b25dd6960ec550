/*
 * Draws a tappable bar waveform with a playhead and turns taps into seek positions. The played
 * fraction comes from position over duration. Missing samples are replaced by flat placeholder
 * bars, and a Canvas draws one bar per point, mirrored around the center line. Bars at or before
 * the playhead are colored by amplitude and the rest are dimmed. A tap only reports a millisecond
 * target through onSeek; the caller must feed the new currentPositionMs back in.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.neonCyan
import com.example.ui.theme.neonPink
import com.example.ui.theme.neonPurple
import com.example.ui.theme.studioSurfaceElevated

@Composable
fun WaveformVisualizer(
    waveformPoints: List<Float>,
    currentPositionMs: Long,
    totalDurationMs: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // A zero or negative duration yields 0 rather than dividing by zero; 30000 of 120000 ms gives
    // 0.25, and positions past the end clamp to 1.
    val progressPercent = if (totalDurationMs > 0) {
        (currentPositionMs.toFloat() / totalDurationMs).coerceIn(0f, 1f)
    } else {
        0f
    }

    // The placeholder keeps barCount above zero, so the slot width computed below is never an
    // infinite division.
    val safePoints = if (waveformPoints.isEmpty()) {
        // Placeholder bars when there is no waveform data
        List(64) { 0.3f }
    } else {
        waveformPoints
    }

    // The tap handler is keyed on totalDurationMs, so it restarts and sees the new duration when
    // the track length changes.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(88.dp)
            .testTag("waveform_visualizer")
            .pointerInput(totalDurationMs) {
                detectTapGestures { offset ->
                    val targetPercent = (offset.x / size.width).coerceIn(0f, 1f)
                    // A tap at x=150 on a 600 px wide view gives 0.25, and with 120000 ms that is
                    // 30000 ms.
                    val targetMs = (totalDurationMs * targetPercent).toLong()
                    onSeek(targetMs)
                }
            }
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val width = size.width
            val height = size.height
            val centerY = height / 2f

            val barCount = safePoints.size
            val barWidthWithGap = width / barCount
            // Each bar fills 65% of its slot, with a 2 px minimum; 64 bars across 600 px give
            // 9.375 px slots and bars of about 6.1 px.
            val barWidth = (barWidthWithGap * 0.65f).coerceAtLeast(2.0f)
            // A full-amplitude bar spans 84% of the height, which leaves a margin above and below.
            val maxBarHeight = height * 0.42f

            val playPosX = width * progressPercent

            for (i in 0 until barCount) {
                // The 0.08 floor keeps silent samples visible, and values above 1 are clamped.
                val amplitude = safePoints[i].coerceIn(0.08f, 1f)
                // The bar is centered in its slot, so the gap is split evenly on both sides.
                val xCoordinate = (i * barWidthWithGap) + ((barWidthWithGap - barWidth) / 2f)
                val heightHalf = (maxBarHeight * amplitude).coerceAtLeast(4f)

                // A bar counts as played once its left edge is at or before the playhead.
                val isPlayed = xCoordinate <= playPosX

                // Played bars above 0.8 amplitude are pink, above 0.6 purple, and cyan otherwise.
                val barColor = if (isPlayed) {
                    if (amplitude > 0.8f) neonPink else if (amplitude > 0.6f) neonPurple else neonCyan
                } else {
                    studioSurfaceElevated.copy(alpha = 0.85f)
                }

                // Draw bars mirrored around the center line
                drawRoundRect(
                    color = barColor,
                    topLeft = Offset(xCoordinate, centerY - heightHalf),
                    size = Size(barWidth, heightHalf * 2f),
                    cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
                )
            }

            // Draw center axis line
            drawLine(
                color = Color.White.copy(alpha = 0.15f),
                start = Offset(0f, centerY),
                end = Offset(width, centerY),
                strokeWidth = 1.0f
            )

            // Draw playhead line
            drawLine(
                brush = Brush.verticalGradient(
                    colors = listOf(neonCyan, Color.White, neonPink)
                ),
                start = Offset(playPosX, 0f),
                end = Offset(playPosX, height),
                strokeWidth = 3.0f
            )

            // Draw playhead indicator handle
            drawCircle(
                color = Color.White,
                radius = 5.dp.toPx(),
                center = Offset(playPosX, centerY)
            )
        }
    }
}
