package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchPlace
import com.garromex.app.companion.TouchStage
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import kotlin.math.min
import kotlin.math.roundToInt

// Body of the layout editor: the editing surface, the bar with its buttons,
// and the hidden-button and reset dialogs.
@Composable
fun BoxWithConstraintsScope.touchLayoutEditorContent(placed: TouchGeometry.Placed, stage: TouchStage, rect: Rect, dragState: State<TouchDrag?>, showLabels: Boolean, bitmap: ImageBitmap?, style: TouchControlsStyle, measurer: TextMeasurer, family: FontFamily, hidden: List<TouchButton>, metrics: GbaTextMetrics, scales: Map<TouchButton, TouchPlace>, upright: Boolean, editActive: MutableState<Boolean>, selected: MutableState<TouchButton?>, layout: MutableState<TouchLayout>, snap: MutableState<Boolean>, onDone: () -> Unit, hiddenOpen: MutableState<Boolean>, resetOpen: MutableState<Boolean>) {
    // While a drag is active, the bar keeps the placement it had when the drag began.
    val frozen = remember(editActive.value) { placed }
    // Outside a drag this uses the live placement, so the bar can move to another spot as soon as
    // the drag ends.
    val barPlaced = if (editActive.value) frozen else placed
    val density = LocalDensity.current
    val bx = constraints.maxWidth.toFloat()
    val by = constraints.maxHeight.toFloat()
    // Matches the widthIn(max = 560.dp) on the bar and is clamped to the screen. At density 2.75,
    // 560dp is 1540px, so on a 1080px-wide screen barWidth is 1080.
    val barWidth = min(with(density) { 560.dp.toPx() }, bx)

    // This is a fixed estimate of the bar's height, used only to choose a spot. The bar is not
    // measured, so a taller bar can still overlap buttons.
    val barHeight = with(density) { 170.dp.toPx() }
    val margin = with(density) { 8.dp.toPx() }
    // Top, bottom or middle: the first spot that covers no button, else the one covering least.
    val placements = listOf(margin, by - barHeight - margin, (by - barHeight) / 2f)
    val tile = placements.firstOrNull { barTop -> covered(barPlaced, rect, bx, barWidth, barHeight, barTop) == 0.0 }
        ?: placements.minBy { barTop -> covered(barPlaced, rect, bx, barWidth, barHeight, barTop) }
    val barTop = tile.roundToInt()
    Canvas(
        Modifier.fillMaxSize().pointerInput(stage) {
            // The gesture handler restarts only when stage changes. The MutableState arguments are
            // read through, so their later values are still seen.
            touchLayoutEditorDrag(rect, dragState, selected, editActive, stage, layout, snap)
        }
    ) { touchLayoutEditorCanvas(showLabels, stage, bitmap, rect, placed, style, measurer, family, selected) }
    val barModifier = Modifier.align(Alignment.TopCenter)
        .offset { IntOffset(0, barTop) }
        .widthIn(max = 560.dp).padding(horizontal = 12.dp)
    Column(barModifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        OptionTitleWindow(
            title = tr(if (upright) "EDIT LAYOUT: UPRIGHT" else "EDIT LAYOUT: SIDEWAYS"),
            metrics = metrics,
        ) {
            OptionButton(tk("DONE"), metrics, onDone, compact = true, minChars = 6)
        }
        Spacer(Modifier.height(metrics.u * 3))
        Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
            verticalAlignment = Alignment.Top) {
            OptionButton(
                text = tk(if (snap.value) "SNAP ON" else "SNAP OFF"),
                metrics = metrics,
                onClick = { snap.value = !snap.value },
                minChars = 6,
            )
            if (hidden.isNotEmpty()) {
                OptionButton(tr("HIDDEN ({0})", hidden.size), metrics, { hiddenOpen.value = true }, minChars = 6)
            }
            OptionButton(tk("RESET"), metrics, { resetOpen.value = true }, minChars = 6)
        }
        // A selection counts only while the button is in the current placement, so the scale and
        // hide row appears only for a button that is on screen.
        val active = selected.value?.takeIf { button -> placed.item(button) != null }
        if (active != null) {
            Spacer(Modifier.height(metrics.u * 3))
            Row(
                Modifier.drawBehind {
                    drawLayeredBox(
                        inPx(OptionColors.titleLayers, metrics.u.toPx()),
                        OptionColors.titleFill,
                        2f * metrics.u.toPx(),
                    )
                }
                    .padding(horizontal = metrics.u * 8, vertical = metrics.u * 4),
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(tr(active.label), OptionColors.titleText, OptionColors.titleShadow, metrics)
                Spacer(Modifier.width(metrics.u * 4))
                OptionButton("-", metrics, { decreaseScale(active, stage, dragState, layout) }, minChars = 6)
                // A button with no stored place is shown at 1f. A stored scale of 1.25 reads as
                // "125%".
                val scale = scales[active]?.scale ?: 1f
                GbaText(
                    "${(scale * 100f).roundToInt()}%",
                    OptionColors.value, OptionColors.valueShadow, metrics,
                )
                OptionButton("+", metrics, { increaseScale(active, stage, dragState, layout) }, minChars = 6)
                OptionButton(tk("HIDE"), metrics, { hideButton(active, stage, dragState, layout, selected) }, minChars = 6)
            }
        } else {
            Spacer(Modifier.height(metrics.u * 3))
            // The hint text uses its own metrics at gbaScale 1, while its padding and box still
            // follow the bar's metrics.
            val caption = rememberGbaTextMetrics(gbaScale = 1f, matchReference = false)
            Box(
                Modifier.drawBehind {
                    drawLayeredBox(
                        inPx(OptionColors.titleLayers, metrics.u.toPx()),
                        OptionColors.titleFill,
                        2f * metrics.u.toPx(),
                    )
                }
                    .padding(horizontal = metrics.u * 8, vertical = metrics.u * 4),
                contentAlignment = Alignment.TopStart,
            ) {
                GbaText(
                    tr("Drag to move. Tap to resize or hide."),
                    OptionColors.titleText, OptionColors.titleShadow, caption,
                )
            }
        }
    }
    if (hiddenOpen.value) {
        // hidden must be non-empty whenever hiddenOpen is true, because first() throws on an empty
        // list.
        OptionSelector(
            title = tk("SHOW AGAIN"),
            items = hidden,
            cursor = hidden.first(),
            label = { button -> tr(button.label) },
            metrics = metrics,
            onPick = { button -> showHiddenButton(stage, scales, layout, hiddenOpen, button) },
            onBack = { hiddenOpen.value = false },
        )
    }
    if (resetOpen.value) {
        val defaults = if (upright) {
            tr("Every button goes back to where {0} puts it, upright.",
                tr(style.preset.label))
        } else {
            tr("Every button goes back to where {0} puts it, sideways.",
                tr(style.preset.label))
        }
        // A fresh TouchLayout() drops every custom place. The selection is cleared with it so no
        // button keeps a highlight from the old layout.
        OptionConfirm(
            title = tk("RESET LAYOUT?"),
            message = defaults,
            yesLabel = tk("RESET"),
            metrics = metrics,
            onYes = {
                layout.value = TouchLayout()
                selected.value = null
                resetOpen.value = false
            },
            onNo = { resetOpen.value = false },
        )
    }
}
