/*
 * Recolours Compose colours by converting to HSL and back. hsl and rgb convert in both directions
 * on 0..1 channels, with hue in degrees. Each helper reads the colour's HSL, changes hue,
 * saturation or lightness, and rebuilds the colour with its alpha kept. The night helpers share
 * remap, rehued and themed move hues, and hslOf and hslColor convert to and from whole-number
 * slider values.
 */
package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/** A dim glow in this colour's hue: saturation reduced, lightness fixed low. */
fun Color.nightGlow(): Color {
    val (h, s, _) = hsl(red, green, blue)
    val (r, g, b) = rgb(h, s * 0.6f, 0.26f)
    return Color(r, g, b, alpha)
}

/** Night mode's painting of an ink colour: light inks turn dark and dark inks light, hue kept. */
fun Color.nightInk(): Color = remap { l ->
    (0.93f - l * 0.22f) to 0.5f
}

/** Night mode's dark raised-panel shadow — slightly lighter than the surface it lifts off. */
fun Color.nightShadow(): Color = remap { l -> (l * 0.15f + 0.16f) to 0.3f }

/** Hue-preserving dark surface: map lightness into a low band (~9%..24%), cap saturation. */
fun Color.nightSurface(): Color = remap { l -> (l * 0.15f + 0.09f) to 0.3f }

/** Moves colours whose hue falls in [from] to the hue [to]; near-greys and transparent colours pass through. */
fun Color.rehued(from: ClosedFloatingPointRange<Float>, to: Float, calmed: Boolean = true): Color {
    if (alpha == 0f) return this
    val (h, s, l) = hsl(red, green, blue)
    if (s < 0.04f || h !in from) return this
    // When calmed, a target hue in the yellow–green band gets strong saturation pulled down and
    // mid-to-light strong colours darkened a touch so they don't glare. Pastels (low saturation) stay.
    val intensity = if (calmed && to in 45f..175f) 0.6f else 1f
    // Example: calmed toward 120 with s 0.8 and l 0.6, this gives saturation 0.48 and lightness
    // 0.54.
    val nl = if (intensity < 1f && s > 0.35f && l in 0.45f..0.9f) (l - 0.06f) else l
    val (r, g, b) = rgb(to, if (s > 0.35f) s * intensity else s, nl)
    return Color(r, g, b, alpha)
}

/** The colour's hue in degrees. */
fun hueOf(c: Color): Float = hsl(c.red, c.green, c.blue).first

/** The hue/sat/light of a baked colour, for editing it back numerically. */
fun Color.hslOf(): Triple<Int, Int, Int> {
    val (h, s, l) = hsl(red, green, blue)
    // Hue is truncated and wrapped into 0..359; saturation and lightness are truncated to percent
    // and clamped to 0..100, so a round trip through hslColor can come back slightly lower.
    return Triple((h.toInt() % 360).let { if (it < 0) it + 360 else it }, (s * 100f).toInt().coerceIn(0, 100), (l * 100f).toInt().coerceIn(0, 100))
}

/** A colour from hue/sat/light — the builder's way of turning the three sliders back into a theme colour. */
fun hslColor(h: Float, s: Float, l: Float): Color {
    // The hue is wrapped twice so negative values land in range: -30 becomes 330, and 400 becomes
    // 40.
    val (r, g, b) = rgb((h % 360f + 360f) % 360f, s, l)
    return Color(r, g, b)
}

/**
 * Re-hues a low-saturation colour into [hue], with [wash] setting how strongly. Transparent colours,
 * strongly saturated ones, and chromatic ones already at [hue] pass through unchanged.
 */
fun Color.themed(hue: Float, wash: Float): Color {
    if (alpha == 0f || wash <= 0f) return this
    val (h, s, light) = hsl(red, green, blue)
    // Lightness above 0.95 is compressed toward 0.95, so near-white still takes a faint tint.
    val l = if (light > 0.95f) 0.95f + (light - 0.95f) * 0.4f else light
    // Strongly saturated colours keep their own hue, as do chromatic ones already at the anchor hue.
    if (s > 0.5f || (s >= 0.08f && kotlin.math.abs((h - hue + 540f) % 360f - 180f) < 4f)) return this
    // The tint fades toward the extremes of lightness and is eased off in the darks.
    val depth = abs(2f * l - 1f)
    // Example: at l 0.2, depth is 0.6, so the falloff is 1 - 0.216 = 0.784, and the dark factor
    // 0.67 brings tint to about 0.53. At l 0.5, tint is 1.
    val tint = (1f - depth * depth * depth) * (if (l < 0.5f) 0.6f * l + 0.55f else 1f)
    // Saturation becomes the larger of half the original and the scaled wash, so a wash of 0.3 at
    // mid lightness gives a pure grey saturation 0.3.
    val (r, g, b) = rgb(hue, maxOf(s * 0.5f, wash * tint), l)
    return Color(r, g, b, alpha)
}
/**
 * Used by the night helpers. f receives the lightness and returns the new lightness and a
 * saturation factor. The lightness is clamped to 0..1 afterwards, and transparent colours are
 * returned untouched.
 */
private fun Color.remap(f: (Float) -> Pair<Float, Float>): Color {
    if (alpha == 0f) return this
    val (h, s, l) = hsl(red, green, blue)
    val (nl, ns) = f(l)
    // Hues in the warm yellow band are shifted a little toward red and desaturated further.
    val warm = h in 45f..75f
    // Example: a hue of 60 becomes 42, and its saturation is scaled by a further 0.7.
    val (r, g, b) = rgb(if (warm) h - 18f else h, s * ns * (if (warm) 0.7f else 1f), nl.coerceIn(0f, 1f))
    return Color(r, g, b, alpha)
}

/**
 * Standard RGB-to-HSL conversion on 0..1 channels. A grey, where max equals min, has no hue and
 * returns hue and saturation 0.
 */
fun hsl(r: Float, g: Float, b: Float): Triple<Float, Float, Float> {
    val max = maxOf(r, g, b); val min = minOf(r, g, b)
    val l = (max + min) / 2f
    val d = max - min
    if (d == 0f) return Triple(0f, 0f, l)
    val s = d / (1f - abs(2f * l - 1f))
    val h = when (max) {
        r -> ((g - b) / d).mod(6f)
        g -> (b - r) / d + 2f
        else -> (r - g) / d + 4f
    }
    return Triple(h * 60f, s, l)
}

/**
 * Inverse of hsl. Chroma c sets the channel spread, x is the middle channel, and m is the shared
 * offset that restores lightness.
 */
private fun rgb(h: Float, s: Float, l: Float): Triple<Float, Float, Float> {
    val c = (1f - abs(2f * l - 1f)) * s
    val hp = h / 60f
    val x = c * (1f - abs(hp.mod(2f) - 1f))
    val m = l - c / 2f
    // Clamping the sector to 0..5 sends a hue of exactly 360 into the last sector, where x is 0,
    // which gives pure red instead of running off the table.
    val (r1, g1, b1) = when (hp.toInt().coerceIn(0, 5)) {
        0 -> Triple(c, x, 0f)
        1 -> Triple(x, c, 0f)
        2 -> Triple(0f, c, x)
        3 -> Triple(0f, x, c)
        4 -> Triple(x, 0f, c)
        else -> Triple(c, 0f, x)
    }
    return Triple((r1 + m).coerceIn(0f, 1f), (g1 + m).coerceIn(0f, 1f), (b1 + m).coerceIn(0f, 1f))
}
