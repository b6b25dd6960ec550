package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.analyzer.AudioFeatureAnalyzer
import com.example.data.model.SongAnalysis
import com.example.data.model.SongSection
import com.example.ui.components.SongStructureTimeline
import com.example.ui.components.WaveformVisualizer
import com.example.ui.theme.neonCyan
import com.example.ui.theme.neonPink
import com.example.ui.theme.studioBackground
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

@Composable
fun MainScreen(viewModel: MainViewModel) {
    val analysis by viewModel.currentAnalysis.collectAsStateWithLifecycle()
    val isAnalyzing by viewModel.isAnalyzing.collectAsStateWithLifecycle()
    val step by viewModel.analysisStep.collectAsStateWithLifecycle()
    val progress by viewModel.analysisProgress.collectAsStateWithLifecycle()
    val error by viewModel.errorMessage.collectAsStateWithLifecycle()
    val history by viewModel.analysisHistory.collectAsStateWithLifecycle()
    val player = viewModel.audioPlayer
    val isPlaying by player.isPlaying.collectAsStateWithLifecycle()
    val position by player.currentPositionMs.collectAsStateWithLifecycle()
    val duration by player.durationMs.collectAsStateWithLifecycle()
    val loopingSection by player.loopingSection.collectAsStateWithLifecycle()

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::analyzeAudioUri)
    }
    var url by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("SongScan", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = neonCyan)

        // Input: a file from the device, a web link, or a demo preset
        Button(onClick = { picker.launch("audio/*") }, modifier = Modifier.testTag("pick_file_button")) {
            Text("Pick an audio file")
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = url, onValueChange = { url = it }, label = { Text("Song link") }, singleLine = true,
                modifier = Modifier.weight(1f).testTag("url_field")
            )
            Button(
                onClick = { if (url.isNotBlank()) viewModel.analyzeAudioUrl(url) },
                modifier = Modifier.testTag("analyze_url_button")
            ) { Text("Analyse") }
        }
        AudioFeatureAnalyzer.getPresetDemos().forEach { preset ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(preset.title, fontWeight = FontWeight.Bold, color = textPrimary)
                    Text("${preset.artist} · ${preset.genre} · ${preset.bpm} BPM · ${preset.key}", color = textSecondary)
                    Text(preset.description, style = MaterialTheme.typography.bodySmall, color = textMuted)
                    Button(
                        onClick = { viewModel.loadPresetDemo(preset) },
                        modifier = Modifier.testTag("preset_load_button_${preset.id}")
                    ) { Text("Load") }
                }
            }
        }

        if (isAnalyzing) {
            Text(step, color = textSecondary)
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().testTag("analysis_progress"))
        }

        error?.let { message ->
            Text(message, color = neonPink, modifier = Modifier.testTag("error_message"))
            OutlinedButton(onClick = viewModel::clearError, modifier = Modifier.testTag("dismiss_error_button")) {
                Text("Dismiss")
            }
        }

        analysis?.let { current ->
            AnalysisDetails(current, viewModel)

            // Player
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = player::togglePlayPause, modifier = Modifier.testTag("play_pause_button")) {
                    Text(if (isPlaying) "Pause" else "Play")
                }
                Text("${SongSection.formatTime(position)} / ${SongSection.formatTime(duration)}", color = textSecondary)
                if (loopingSection != null) {
                    OutlinedButton(onClick = player::clearLoop, modifier = Modifier.testTag("clear_loop_button")) {
                        Text("Clear loop")
                    }
                }
            }
            WaveformVisualizer(current.waveformPoints, position, current.durationMs, onSeek = player::seekTo)
            SongStructureTimeline(
                current.sections, current.durationMs, position, loopingSection,
                onSectionClick = { player.jumpToSection(it) },
                onToggleLoop = player::toggleLoopSection
            )
        }

        // History, newest first
        Text("History", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = textPrimary)
        history.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.selectHistoryItem(item) }
                    .testTag("history_item_${item.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(item.title, color = textPrimary)
                    Text("${item.artist} · ${item.bpm} BPM · ${item.key}", color = textMuted)
                }
                IconButton(
                    onClick = { viewModel.deleteHistoryItem(item) },
                    modifier = Modifier.testTag("delete_history_button_${item.id}")
                ) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = textMuted) }
            }
        }
    }
}

@Composable
private fun AnalysisDetails(analysis: SongAnalysis, viewModel: MainViewModel) {
    var bpmText by remember { mutableStateOf("") }
    Text(analysis.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = textPrimary)
    Text("${analysis.artist} · ${analysis.durationFormatted}", color = textSecondary)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${analysis.bpm} BPM", color = neonCyan, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("bpm_value"))
        OutlinedButton(onClick = viewModel::halveBpm, modifier = Modifier.testTag("bpm_halve_button")) { Text("½") }
        OutlinedButton(onClick = viewModel::doubleBpm, modifier = Modifier.testTag("bpm_double_button")) { Text("×2") }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = bpmText, onValueChange = { bpmText = it }, label = { Text("BPM") }, singleLine = true,
            modifier = Modifier.weight(1f).testTag("bpm_field")
        )
        Button(
            onClick = { bpmText.toDoubleOrNull()?.let(viewModel::updateBpm) },
            modifier = Modifier.testTag("bpm_set_button")
        ) { Text("Set") }
    }
    listOf(
        "Key" to "${analysis.key} (${analysis.camelotCode})",
        "Mood" to analysis.mood,
        "Genre" to analysis.genre,
        "Subgenres" to analysis.subgenres.joinToString(", "),
        "Energy" to "${(analysis.energyScore * 100).toInt()}%",
        "Danceability" to "${(analysis.danceability * 100).toInt()}%",
        "Time signature" to analysis.timeSignature,
        "Bars" to analysis.totalBars.toString(),
        "Chords" to analysis.chords.joinToString(" / "),
        "Format" to "${analysis.fileFormat} · ${analysis.sampleRate} Hz · ${analysis.bitrateKbps} kbps"
    ).forEach { (label, value) -> Text("$label: $value", color = textSecondary) }
    if (analysis.arrangementNotes.isNotBlank()) Text(analysis.arrangementNotes, color = textMuted)
}
