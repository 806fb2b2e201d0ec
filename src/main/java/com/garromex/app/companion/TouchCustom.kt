package com.garromex.app.companion

// A named custom layout: separate geometry for portrait and landscape, plus
// an optional preset.

data class TouchCustom(
    val name: String,
    val portrait: TouchLayout,
    val landscape: TouchLayout,
    val preset: TouchPreset? = null,
)
