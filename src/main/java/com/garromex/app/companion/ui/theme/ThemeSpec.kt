package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/** A theme's colour data. An absent colour is `null`. */
data class ThemeSpec(
    val id: Int,
    val label: String,
    val hue: Float? = null,
    val wash: Float = 0f,
    val value: Color = Color(0xFFCB0707),
    val valueNight: Color = Color(0xFFFF6A5C),
    val page: Color = Color(0xFFF7F6FB),
    val blobs: List<Color> = listOf(Color(0xFFFFD2CC), Color(0xFFFFF0B0), Color(0xFFD6E2FF)),
    val darkPage: Boolean = false,
    val gameWash: Color? = null,
    val motif: ThemeMotif? = null,
    val rainbow: Boolean = false,
    val season: Season? = null,
    val text: Color? = null,
    val textNight: Color? = null,
    val accentHue: Float? = null,
    val tabLook: TabLook = TabLook.DEFAULT,
    val moreMotifs: List<ThemeMotif> = emptyList(),
    val snow: Boolean = false,
)
