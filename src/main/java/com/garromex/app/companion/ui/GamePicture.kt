package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Computes the rect of a picture with the given [aspect] ratio inside [width] x [height]
 * (or inside [viewport]), below a strip of [topStripHeight] pixels.
 */
internal fun fittedGamePicture(
    width: Float,
    height: Float,
    aspect: Float,
    topAligned: Boolean = false,
    fill: Boolean = false,
    viewport: Rect? = null,
    topStripHeight: Int = 0,
): Rect {
    // A viewport with no strip is returned as it is, without aspect fitting or centering.
    if (viewport != null && topStripHeight == 0) return viewport
    val bounds = viewport ?: Rect(0f, 0f, width.coerceAtLeast(0f), height.coerceAtLeast(0f))
    // Clamping the strip keeps pictureHeight from going negative when the strip is taller than the
    // bounds.
    val strip = topStripHeight.toFloat().coerceIn(0f, bounds.height.coerceAtLeast(0f))
    val pictureWidth = bounds.width
    val pictureHeight = bounds.height - strip
    if (fill) {
        return Rect(bounds.left, bounds.top + strip, bounds.right, bounds.bottom)
    }
    // The picture is as wide as fits both the width and the height at the given aspect. For
    // example, 1000x600 at aspect 4/3 gives a width of min(1000, 800) = 800 and a height of 600,
    // so left = 100.
    val drawWidth = minOf(pictureWidth, pictureHeight * aspect)
    val drawHeight = drawWidth / aspect
    val left = bounds.left + (pictureWidth - drawWidth) / 2f
    val top =
        if (viewport != null || topAligned) {
            bounds.top + strip
        } else {
            bounds.top + strip + (pictureHeight - drawHeight) / 2f
        }
    return Rect(left, top, left + drawWidth, top + drawHeight)
}

/**
 * Lays out [content] at the given [aspect] ratio, either top-aligned or vertically
 * centered, or stretched over the whole area when [fill] is set.
 * [viewport] replaces the available area with a rect computed from the maximum size;
 * inside a viewport the picture is always top-aligned.
 * [topStrip], when present, is placed in a strip of [topStripHeight] pixels directly
 * above the picture.
 */
@Composable
internal fun GamePicture(
    aspect: Float,
    topAligned: Boolean,
    modifier: Modifier = Modifier,
    fill: Boolean = false,
    viewport: ((Int, Int) -> Rect?)? = null,
    topStripHeight: Int = 0,
    topStrip: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val policy =
        remember(aspect, topAligned, fill, topStripHeight, viewport, topStrip) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    val view = viewport?.invoke(constraints.maxWidth, constraints.maxHeight)
                    // Strip space is reserved only when there is a topStrip to fill it.
                    val strip = if (topStrip != null) topStripHeight else 0
                    val pic =
                        fittedGamePicture(
                            constraints.maxWidth.toFloat(),
                            constraints.maxHeight.toFloat(),
                            aspect,
                            topAligned,
                            fill,
                            view,
                            strip,
                        )
                    val left = pic.left.roundToInt()
                    val top = pic.top.roundToInt()
                    // Children follow the Layout content order: the picture comes first and the
                    // strip second. first() throws if content emits nothing.
                    val frame = measurables.first().measure(
                        Constraints.fixed(pic.width.roundToInt(), pic.height.roundToInt()),
                    )
                    // The strip's height is capped at the gap between the viewport top (or 0) and
                    // the picture top, so after rounding it cannot reach above that edge.
                    val token = measurables.getOrNull(1)?.measure(
                        Constraints.fixed(
                            pic.width.roundToInt(),
                            minOf(
                                strip,
                                (top - (view?.top ?: 0f).roundToInt()).coerceAtLeast(0),
                            ),
                        ),
                    )
                    return layout(constraints.maxWidth, constraints.maxHeight) {
                        frame.place(left, top)
                        token?.place(left, top - token.height)
                    }
                }
            }
        }
    // The Box passes the fixed constraints on to the strip content.
    Layout(
        content = {
            content()
            topStrip?.let { token -> Box(propagateMinConstraints = true) { token() } }
        },
        modifier = modifier,
        measurePolicy = policy,
    )
}
