package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchColors
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLook
import kotlin.math.max

/**
 * The shared colours for the directional pad and the face buttons:
 * given the chosen [TouchLook] and [TouchColors], hands out the fill, rim,
 * depth colour and the arrow/letter colour, plus per-button accent resolution
 * and the pressed state of each look.
 */
class PadPaint(val look: TouchLook, val colors: TouchColors) {

    constructor(style: TouchControlsStyle) : this(style.look, style.colors)

    private val body = Color(colors.fill)
    val edge = Color(colors.edge)
    val ink = Color(colors.ink)
    val shadow = Color(colors.shadow)

    val outline get() = look == TouchLook.OUTLINE
    val raised get() = look == TouchLook.CONSOLE
    val modern get() = look == TouchLook.MODERN

    /** The button's resting colour: its accent if it has one, else the base fill. */
    fun base(b: TouchButton): Color {
        // A button without an accent falls back to the palette's fill.
        val accent = colors.accent(b)?.let(::Color) ?: body
        // Looks other than Glass and Modern always draw a solid face, so opacity
        // can never strand the button invisible on its surface.
        return if (look == TouchLook.GLASS || look == TouchLook.MODERN) accent else accent.copy(alpha = 1f)
    }

    /**
     * The face's fill. Outline flashes its rim colour when pressed and is
     * otherwise transparent; the other looks shift the base towards white or
     * black, whichever contrasts, and keep it mostly opaque while pressed.
     */
    fun fill(b: TouchButton, on: Boolean): Color {
        val bs = base(b)
        if (outline) return if (on) edge.copy(alpha = 0.45f) else Color.Transparent
        if (!on) return bs
        // Dark bases brighten towards white and light ones darken towards black. At 0.35, a black
        // base presses to a grey 35% of the way to white.
        val push = if (bs.luminance() < 0.45f) Color.White else Color.Black
        return lerp(bs, push, 0.35f)
            .copy(alpha = max(bs.alpha, 0.85f))
    }

    /** The drop or recess tint: the base colour darkened halfway to black, fully opaque. */
    fun depth(b: TouchButton): Color = lerp(base(b), Color.Black, 0.5f).copy(alpha = 1f)

    /** The letter's ink, readable on the face whatever its fill. */
    fun inkOn(b: TouchButton): Color {
        val accent = colors.accent(b) ?: return ink
        // Accents brighter than 0.5 luminance get dark ink, and the rest get white.
        return if (Color(accent).luminance() > 0.5f) Color(0xFF1E2130) else Color.White
    }

    /** The label's drop shadow, matched to each face. */
    fun shadowOn(b: TouchButton): Color {
        val accent = colors.accent(b) ?: return shadow
        val c = Color(accent)
        // A light face drops a translucent white; the rest fall to dark
        // tints of their own hue.
        return if (c.luminance() > 0.5f) Color(0x66FFFFFF)
        else lerp(c, Color.Black, 0.6f)
    }

    /** The cross's arm fill (covers the whole pad box). */
    fun cross(on: Boolean): Color {
        // On other looks the cross is the DPAD button's face, so its accent and pressed state
        // match.
        if (!raised) return fill(TouchButton.DPAD, on)
        // Console draws a solid arm whatever the fill's alpha: the fill is taken 65% of the way to
        // near-black, and pressing lifts it 25% towards white.
        val arm = lerp(body.copy(alpha = 1f), Color(0xFF1A1A20), 0.65f)
        return if (on) lerp(arm, Color.White, 0.25f) else arm
    }

    /** The disc's interior. */
    val disc: Color
        get() = when (look) {
            // The disc keeps 35% of the fill's own alpha, so a fill at 0.6 gives 0.21.
            TouchLook.GLASS, TouchLook.MODERN -> body.copy(alpha = body.alpha * 0.35f)
            TouchLook.OUTLINE -> Color.Transparent
            else -> lerp(body.copy(alpha = 1f), Color.Black, 0.18f).copy(alpha = 0.55f)
        }

    /** The triangles: a light grey on Console, or the palette's ink. */
    val arrow: Color
        get() = if (raised) Color(0xFFD8D8DE) else ink
}
