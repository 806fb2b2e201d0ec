package com.garromex.app.companion

import com.garromex.app.Prefs
import com.garromex.app.WideCamera

/** Each camera level as times zoomed relative to the first level. */
fun WideCamera.zoomFactors(): List<Float> = levels().let { fs -> fs.map { fs[0] / it } }

/**
 * Steps the camera's zoom: with [step] null the levels cycle, otherwise the
 * camera lands on that level, clamped to the ones it has. The level is
 * remembered for [romKey] unless it is empty. Returns the factor now in effect.
 */
fun WideCamera.changeExpandedZoom(
    prefs: Prefs,
    romKey: String,
    step: Int? = null,
): Float {
    // With no levels, lastIndex is -1. coerceAtLeast keeps the range at 0..0, because coerceIn
    // throws on an empty range.
    if (step == null) cycle() else level = step.coerceIn(0, levels().lastIndex.coerceAtLeast(0))
    FeatureTips.used(TipId.ZOOM)
    if (romKey.isNotEmpty()) prefs.setZoomLevelFor(romKey, level)
    return factor(level)
}
