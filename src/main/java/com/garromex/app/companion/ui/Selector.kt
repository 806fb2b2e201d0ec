package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.ui.theme.FontChoice

/** One selector's content: options plus optional badge, note, and slider. */
internal class Selector(
    val title: String,
    val options: List<String>,
    val current: String,
    val badge: (String) -> String? = { null },
    val tiles: Boolean = false,
    val note: String? = null,
    val dsLayouts: Boolean = false,  // options are DS-layout ids
    val slider: (() -> Pair<String, SettingSlider>)? = null,  // optional slider (label, slider)
    // Per-option font.
    val font: (String) -> FontChoice? = { null },
    // Per-option icon.
    val icon: (String) -> (@Composable () -> Unit)? = { null },
    val onPick: (String) -> Unit,
)
