/*
 * Builds the customize wizard screen in Compose. CustomizeScreen creates two text metric sets and
 * a discard-confirmation flag, wires the back gesture, and hands everything to customizeScreenBody
 * inside a BoxWithConstraints. customizeScreenBody chooses between the full preview and one of
 * three arrangements of the wizard panel and the framed preview. Every exit path checks
 * wizard.changes(): an empty list closes straight away, and anything else raises the confirmation,
 * whose LEAVE undoes all changes before closing. wizard.fullPreview is the shared switch: the
 * preview tap and the FULL VIEW buttons set it, and the back handler clears it.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.ime
import androidx.compose.ui.platform.LocalDensity
import com.garromex.app.companion.ui.theme.UiStylePalette
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

@Composable
internal fun CustomizeScreen(
    wizard: CustomizeWizard,
    layout: CustomizeLayout,
    /**
     * The portrait preview, passed in as a composable and shown by the
     * screen body.
     */
    preview: @Composable (Modifier, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Default metrics for ordinary text; the second set is built with 1f and is passed to the body
    // as its progress metrics.
    val gba = rememberGbaTextMetrics()
    val gbaProgress = rememberGbaTextMetrics(1f)
    // Discard-changes confirmation.
    val showLeaveConfirm = remember { mutableStateOf(false) }
    // Keyed on wizard and onClose, so the same lambda is kept across recompositions until one of
    // them changes; both the back handler and the body call it.
    val onExitAttempt = remember(wizard, onClose) {
        {
            // Close immediately only when the wizard has no changes;
            // otherwise ask for confirmation first.
            if (wizard.changes().isEmpty()) onClose() else showLeaveConfirm.value = true
        }
    }
    // Gated off in full preview and while the leave-confirmation modal
    // is open.
    CompanionBackHandler(!wizard.fullPreview && !showLeaveConfirm.value) {
        // Past the first step, back moves one step back. On the first step it goes through
        // onExitAttempt, so a wizard with changes asks before closing. This handler and the
        // full-preview handler below are never enabled together, because their conditions exclude
        // each other on fullPreview.
        when {
            !wizard.first -> wizard.back()
            else -> onExitAttempt()
        }
    }
    // In full preview, back returns to the wizard rather than backing
    // out of it.
    CompanionBackHandler(wizard.fullPreview) { wizard.fullPreview = false }

    // customizeScreenBody is an extension on BoxWithConstraintsScope, so it has to be called
    // inside this box to get the measured constraints.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        customizeScreenBody(gba, layout, wizard, gbaProgress, preview, onClose, onExitAttempt, showLeaveConfirm)
    }
}

// Content of the wizard's button row: the buttons go in a single row, or are split
// over two rows when the available width is too narrow.
@Composable
private fun wizardButtonsContent(
    singleRow: Boolean,
    arrangement: Arrangement.HorizontalOrVertical,
    fullView: Boolean,
    first: @Composable (Modifier) -> Unit,
    modifier: Modifier,
    second: @Composable (Modifier) -> Unit,
    third: @Composable (Modifier) -> Unit,
    metrics: GbaTextMetrics,
    wizard: CustomizeWizard,
    boxScope: BoxWithConstraintsScope,
    ) {
        // Single row: the three slots are weighted 1 : 1.9 : 1, so the middle slot gets 1.9/3.9,
        // about 49% of the width. This branch has no FULL VIEW button.
        if (singleRow) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = arrangement,
                verticalAlignment = Alignment.Top,
            ) {
                first(modifier.weight(1f))
                second(modifier.weight(1.9f))
                third(modifier.weight(1f))
            }
        } else {
            // The width threshold is higher when a FULL VIEW button must fit too. For example, a
            // maxWidth of 500dp collapses when fullView is set (500 < 640) but stays on one row
            // without it (500 ≥ 420).
            val collapseButtons = boxScope.maxWidth < if (fullView) 640.dp else 420.dp
            if (collapseButtons) {
                Column(
                    Modifier,
                    verticalArrangement = arrangement,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Collapsed layout: the top row holds the second slot, sharing equally with
                    // FULL VIEW when it is shown. The bottom row splits the first and third slots
                    // equally.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = arrangement,
                        verticalAlignment = Alignment.Top,
                    ) {
                        second(modifier.weight(1f))
                        if (fullView) {
                            OptionButton(
                                tk("FULL VIEW"),
                                metrics,
                                { wizard.fullPreview = true },
                                modifier.weight(1f),
                            )
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = arrangement,
                        verticalAlignment = Alignment.Top,
                    ) {
                        first(modifier.weight(1f))
                        third(modifier.weight(1f))
                    }
                }
            } else {
                // Wide layout: with FULL VIEW the weights are 1, 1.3, 1.2 and 1 (total 4.5), so
                // the second slot gets about 29%. Without it the weights are 1, 1.3 and 1 (total
                // 3.3).
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = arrangement,
                    verticalAlignment = Alignment.Top,
                ) {
                    first(modifier.weight(1f))
                    second(modifier.weight(1.3f))
                    if (fullView) {
                        OptionButton(
                            tk("FULL VIEW"),
                            metrics,
                            { wizard.fullPreview = true },
                            modifier.weight(1.2f),
                        )
                    }
                    third(modifier.weight(1f))
                }
            }
        }
}

@Composable
internal fun ChangesList(
    wizard: CustomizeWizard,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
) {
    val changes = wizard.changes()
    // This spacer is drawn in both the empty and the non-empty case, so the list always starts
    // four units down.
    Spacer(Modifier.height(metrics.u * 4))
    // An empty change list shows a single muted note, and the early return skips the row loop.
    if (changes.isEmpty()) {
        GbaText(
            tr("Nothing changed: the look is as it was."),
            color = OptionColors.muted,
            shadow = OptionColors.mutedShadow,
            metrics = smallMetrics,
            modifier = Modifier.padding(horizontal = metrics.u * 2),
            maxLines = Int.MAX_VALUE,
        )
        return
    }
    // One row per change. The label takes the remaining width through weight 1f, and a
    // right-aligned column stacks the current value over a smaller "WAS" line. In that line the
    // earlier value is translated first and then inserted into the {0} placeholder.
    changes.forEach { change ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = metrics.u * 2, vertical = metrics.u),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GbaText(
                tr(change.label),
                color = OptionColors.label,
                shadow = OptionColors.labelShadow,
                metrics = metrics,
                modifier = Modifier.weight(1f),
            )
            Column(horizontalAlignment = Alignment.End) {
                GbaText(
                    tr(change.now),
                    color = OptionColors.value,
                    shadow = OptionColors.valueShadow,
                    metrics = metrics,
                )
                GbaText(
                    tr("WAS {0}", tr(change.was)),
                    color = OptionColors.muted,
                    shadow = OptionColors.mutedShadow,
                    metrics = smallMetrics,
                )
            }
        }
    }
}

@Composable
private fun PreviewFrame(
    wizard: CustomizeWizard,
    metrics: GbaTextMetrics,
    modifier: Modifier,
    hComp: @Composable (Modifier, Boolean) -> Unit,
) {
    OptionListWindow(metrics, modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The preview is drawn first and called with true here. The overlay declared after it
            // sits on top, so it receives taps before the preview does.
            hComp(Modifier.fillMaxSize(), true)
            // Remembered so the clickable keeps one interaction source across recompositions.
            // indication = null means a tap shows no visual feedback.
            val ints = remember { MutableInteractionSource() }
            // Invisible overlay: a tap opens the full preview; it never takes focus.
            Box(
                Modifier
                    .fillMaxSize()
                    .focusProperties { canFocus = false }
                    .clickable(ints, indication = null) {
                        wizard.fullPreview = true
                    },
            )
        }
    }
}

/**
 * These small helpers only read or write a MutableState's value, keeping bounds and theme-name
 * updates behind named calls.
 */
private fun canvasBounds(state: MutableState<Rect>): Rect = state.value

private fun slotBounds(state: MutableState<Rect>): Rect = state.value

private fun setThemeName(state: MutableState<String>, name: String) {
    state.value = name
}

private fun setCanvasBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

private fun setSlotBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

// Outlines the highlighted slot, translated into the canvas' own coordinates and
// kept inside the canvas so the whole stroke stays visible.
private fun DrawScope.drawSlotHighlight(
    highlight: Animatable<Float, AnimationVector1D>,
    slot: Rect,
    color: Color,
    canvasBoundsState: MutableState<Rect>
) {
    // The animated value is used as the stroke alpha. At zero or below the function returns
    // without drawing, so a faded-out highlight costs nothing.
    val alpha = highlight.value
    if (alpha <= 0f) return
    val strokeWidth = 3.dp.toPx()
    val inset = 2.dp.toPx()
    // The slot and canvas bounds are given in the same outer coordinates. Subtracting the canvas
    // origin moves the slot into canvas space, and the inset then grows it on every side. Example:
    // slot left 100px, canvas left 40px and a 2dp inset at density 2 (4px) give an outline left of
    // 56px.
    val outline = Rect(
        slot.left - canvasBounds(canvasBoundsState).left - inset,
        slot.top - canvasBounds(canvasBoundsState).top - inset,
        slot.right - canvasBounds(canvasBoundsState).left + inset,
        slot.bottom - canvasBounds(canvasBoundsState).top + inset
    )
    // A stroke is centred on the rectangle edge, so each corner is pulled at least half a stroke
    // inside the canvas. At density 2 the stroke is 6px and halfStroke is 3px, so an outline left
    // of -5 becomes 3, and right is capped at width - 3.
    val halfStroke = strokeWidth / 2
    val topLeft = Offset(outline.left.coerceAtLeast(halfStroke), outline.top.coerceAtLeast(halfStroke))
    val bottomRight = Offset(
        outline.right.coerceAtMost(size.width - halfStroke),
        outline.bottom.coerceAtMost(size.height - halfStroke)
    )
    // The size is taken from the clamped corners rather than from outline, so the drawn rectangle
    // matches the clamping on all four sides.
    drawRect(
        color = color.copy(alpha = alpha),
        topLeft = topLeft,
        size = Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y),
        style = Stroke(width = strokeWidth)
    )
}

/**
 * The wizard screen inside [CustomizeScreen]: the full preview while the wizard asks for it, else
 * the wizard panel beside ([CustomizeLayout.SIDE]) or under ([CustomizeLayout.STACKED]) the framed
 * preview, or alone ([CustomizeLayout.WIZARD_ONLY]); the discard confirmation over it while
 * [showLeaveConfirm] is set. Leaving from the first step goes through [onExitAttempt]; KEEP IT
 * closes through [onClose].
 */
@Composable
internal fun BoxWithConstraintsScope.customizeScreenBody(
    metrics: GbaTextMetrics,
    layout: CustomizeLayout,
    wizard: CustomizeWizard,
    progress: GbaTextMetrics,
    preview: @Composable (Modifier, Boolean) -> Unit,
    onClose: () -> Unit,
    onExitAttempt: () -> Unit,
    showLeaveConfirm: MutableState<Boolean>,
) {
    // While the keyboard is up (naming a theme on the last step) the buttons share one row.
    val keyboard = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Padding and spacing both use four text units, so the outer margin matches the gap between
    // the panel and the preview.
    val pad = Modifier.padding(metrics.u * 4)
    val gap = Arrangement.spacedBy(metrics.u * 4)
    // Full preview replaces the whole layout. The confirmation check below still runs either way.
    if (wizard.fullPreview) {
        FullPreview(wizard, metrics, progress, preview)
    } else when (layout) {
        CustomizeLayout.WIZARD_ONLY ->
            WizardPanel(wizard, layout, metrics, progress, keyboard, onExitAttempt, onClose, Modifier.fillMaxSize().then(pad))
        // SIDE gives the panel and the preview equal halves of the width, each filling the height.
        CustomizeLayout.SIDE -> Row(Modifier.fillMaxSize().then(pad), horizontalArrangement = gap) {
            WizardPanel(wizard, layout, metrics, progress, keyboard, onExitAttempt, onClose, Modifier.weight(1f).fillMaxHeight())
            PreviewFrame(wizard, metrics, Modifier.weight(1f).fillMaxHeight(), preview)
        }
        // STACKED puts the preview on top with 40% of the height and the panel below with 60%.
        CustomizeLayout.STACKED -> Column(Modifier.fillMaxSize().then(pad), verticalArrangement = gap) {
            PreviewFrame(wizard, metrics, Modifier.fillMaxWidth().weight(0.4f), preview)
            WizardPanel(wizard, layout, metrics, progress, keyboard, onExitAttempt, onClose, Modifier.fillMaxWidth().weight(0.6f))
        }
    }
    // Declared after the layout so it draws over it. Confirming clears the flag, undoes every
    // change and then closes. Dismissing only clears the flag, which re-enables the step back
    // handler.
    if (showLeaveConfirm.value) {
        OptionConfirm(
            title = tk("LEAVE CUSTOMIZE?"),
            message = tr("Your changes will be undone."),
            confirmLabel = tk("LEAVE"),
            m = metrics,
            onConfirm = { showLeaveConfirm.value = false; wizard.undoAll(); onClose() },
            onDismiss = { showLeaveConfirm.value = false },
            focusCancel = false,
        )
    }
}

/**
 * The colours step's note: while the companion skins are on, the companion in a game wears the
 * game's colours rather than the theme. Null when the skins are off.
 */
internal fun themeSubtitle(): String? =
    "In a game, the companion wears the game's colours.".takeIf { CompanionSkins.enabled }

/** A group title on the style [palette]'s section chip; the [selected] one is drawn lit. */
@Composable
internal fun StyledGroupTitle(text: String, metrics: GbaTextMetrics, selected: Boolean, palette: UiStylePalette) {
    // With selected set, the section colours replace the label colours. The outer vertical padding
    // comes before background, so that gap stays outside the fill. The inner padding lies within
    // the fill around the text.
    GbaText(
        tr(text),
        if (selected) palette.sectionText else palette.label,
        if (selected) palette.sectionShadow else palette.labelShadow,
        metrics,
        Modifier.padding(vertical = metrics.u * 2)
            .background(if (selected) palette.sectionFill else palette.listFill)
            .padding(horizontal = metrics.u * 4, vertical = metrics.u),
    )
}
