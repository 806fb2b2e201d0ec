package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/**
 * Colour presets of the touch buttons, as ARGB: the face [fill], the rim [edge], the letters'
 * [ink] and their [shadow]; a preset may give some buttons an accent face of their own.
 */
enum class TouchColors(
    val label: String,
    val fill: Long,
    val edge: Long,
    val ink: Long,
    val shadow: Long,
    private val accents: Map<TouchButton, Long> = emptyMap(),
) {
    DARK(tk("DARK"), 0x99202430, 0xCCFFFFFF, 0xFFFFFFFF, 0x99000000),
    LIGHT(tk("LIGHT"), 0x99F0F0F4, 0xCC30303A, 0xFF1E2130, 0x66FFFFFF),
    CLASSIC(tk("CLASSIC"), 0x99303040, 0xCCFFFFFF, 0xFFFFFFFF, 0x99000000,
        mapOf(TouchButton.A to 0xCCC0283C, TouchButton.B to 0xCCC0283C)),
    ;

    /** The accent face of [b], or null when it takes [fill]. */
    fun accent(b: TouchButton): Long? = accents[b]
}
