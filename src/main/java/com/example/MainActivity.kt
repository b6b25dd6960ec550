package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.example.ui.MainScreen
import com.example.ui.MainViewModel
import com.example.ui.theme.neonCyan
import com.example.ui.theme.neonPink
import com.example.ui.theme.neonPurple
import com.example.ui.theme.studioBackground
import com.example.ui.theme.studioSurfaceCard
import com.example.ui.theme.textPrimary

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = neonCyan,
                    secondary = neonPurple,
                    tertiary = neonPink,
                    background = studioBackground,
                    surface = studioSurfaceCard,
                    onBackground = textPrimary,
                    onSurface = textPrimary
                )
            ) {
                MainScreen(viewModel)
            }
        }
    }
}
