/*
 * Builds the Compose side of the customize wizard. It draws the step panel with its text, question
 * tiles and buttons, the art inside each tile, a save-as-theme block, a full-screen preview, and a
 * live preview that rings and zooms toward the step's target. Everything is read from a
 * CustomizeWizard: its step and WizardChoices.of(step, wizard) decide what is shown, and taps call
 * back into it through pick, next, back, toggleBefore, undoAll, keep and saveAsTheme. Elements
 * tagged with Modifier.wizardTarget report their window bounds into the WizardTargets that
 * CustomizePreview provides through LocalWizardTargets. The preview then reads those rects to
 * place its ring and zoom origin.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.HomeCard
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.availableThemes
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.DarkModeSetting
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.LookImportError
import com.garromex.app.companion.ui.theme.LookPictureImage
import com.garromex.app.companion.ui.theme.LookSlot
import com.garromex.app.companion.ui.theme.MenuBarPlace
import com.garromex.app.companion.ui.theme.TabBarPlace
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The wizard panel: its title, hint lines, question tiles, notes and the
// buttons at its foot.
@Composable
internal fun WizardPanel(
    wizard: CustomizeWizard,
    layout: CustomizeLayout,
    metrics: GbaTextMetrics,
    wmetrics: GbaTextMetrics,
    keyboardVisible: Boolean,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier,
) {
    // The step is read once here and drives every text and question below. title2 shows a
    // one-based position, so index 0 of 7 steps reads "1 / 7".
    val step = wizard.step
    Column(modifier = modifier) {
        OptionTitleWindow(
            title = tr(step.title),
            metrics = metrics,
            title2 = "${wizard.index + 1} / ${wizard.steps.size}",
            // On the first step back closes the wizard; otherwise it steps back.
            onBack = {
                if (wizard.first) {
                    onClose()
                } else {
                    wizard.back()
                }
            },
        )
        WindowGap(metrics)
        // The list window takes all height left by weight(1f), which keeps the button block pinned
        // at the foot of the column.
        OptionListWindow(
            metrics = metrics,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // Keying on the step gives each step a fresh composition. The scroll state therefore
            // starts again at the top, and the per-question flash animatables are not carried from
            // one step to the next.
            key(step) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(metrics.u * 4),
                ) {
                    // This is the step's main line, translated, with no line limit so long text
                    // wraps fully inside the scroll.
                    GbaText(
                        text = tr(step.line),
                        color = OptionColors.label,
                        shadow = OptionColors.labelShadow,
                        metrics = wmetrics,
                        modifier = Modifier.padding(horizontal = metrics.u * 2),
                        maxLines = Int.MAX_VALUE,
                    )

                    // In the wizard-only layout, point the player to the other screen.
                    if (layout == CustomizeLayout.WIZARD_ONLY &&
                        step != WizardStep.DONE && !step.libraryOnly
                    ) {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr("See it on the other screen."),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                        )
                    }

                    // themeSubtitle() is called on every step, but its result is shown only on the
                    // COLORS step and only when it is not null.
                    themeSubtitle()?.takeIf { step == WizardStep.COLORS }?.let {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr(it),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    if (step == WizardStep.IN_GAME) {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr("Outside a game the companion always wears your theme."),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    if (step == WizardStep.LIBRARY) {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr("You'll see it in the library when you close CUSTOMIZE."),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                            maxLines = Int.MAX_VALUE,
                        )
                    }

                    // Each question gets a heading, an optional hint for multi-select, a tile grid
                    // and an optional note, separated by 4u gaps.
                    for (question in WizardChoices.of(step, wizard)) {
                        Spacer(Modifier.height(metrics.u * 4))
                        WizardHeading(question.title, metrics)
                        // Multi-select questions get an extra hint line, because a tap there
                        // toggles a choice rather than replacing it.
                        if (question.multi) {
                            GbaText(
                                text = tr("Tap each to show or hide it."),
                                color = OptionColors.muted,
                                shadow = OptionColors.mutedShadow,
                                metrics = wmetrics,
                                modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u),
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                        // Briefly highlights the note when a tile is tapped.
                        val flash = remember(question.title) { Animatable(0f) }
                        // Each call of mark snaps the flash to 1 and fades it to 0 over 450 ms.
                        // Because Animatable runs one animation at a time, a second tap restarts
                        // the fade instead of stacking.
                        val flashScope = rememberCoroutineScope()
                        // The lambda is remembered on its scope and animatable, so TileGrid
                        // receives the same instance across recompositions.
                        val mark = remember<() -> Unit>(flashScope, flash) {
                            {
                                flashScope.launch {
                                    flash.snapTo(1f)
                                    flash.animateTo(0f, tween(450))
                                }
                            }
                        }
                        // mark goes in as TileGrid's onSelected, which passes it on positionally
                        // as WizardTile's onBlocked. The note therefore flashes only when a
                        // blocked tile is tapped.
                        TileGrid(question, wizard, metrics, wmetrics, mark)
                        question.note?.let { note ->
                            // The note sits on a soft panel that shows while the flash runs.
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = metrics.u * 2, vertical = metrics.u * 2)
                                    .drawBehind {
                                        // flash is read inside drawBehind, so the fading panel
                                        // only redraws. The panel reaches 2u past the text on each
                                        // side and 1u above and below. Its alpha peaks at 0.18, so
                                        // a flash of 0.5 paints at 0.09.
                                        val a = flash.value
                                        if (a > 0f) drawPixelRoundRect(
                                            OptionColors.value.copy(alpha = a * 0.18f),
                                            Offset(-metrics.u.toPx() * 2, -metrics.u.toPx()),
                                            Size(
                                                size.width + metrics.u.toPx() * 4,
                                                size.height + metrics.u.toPx() * 2,
                                            ),
                                            metrics.u.toPx() * 3,
                                            metrics.u.toPx(),
                                        )
                                    },
                            ) {
                                GbaText(
                                    text = tr(note),
                                    color = when {
                                        // The note text takes the accent colour while the flash is
                                        // above 0.05, so it reverts just before the panel fully
                                        // fades.
                                        flash.value > 0.05f -> OptionColors.value
                                        else -> OptionColors.muted
                                    },
                                    shadow = if (flash.value > 0.05f) OptionColors.valueShadow else OptionColors.mutedShadow,
                                    metrics = wmetrics,
                                    maxLines = Int.MAX_VALUE,
                                )
                            }
                        }
                    }

                    // Only the DONE step lists the changes and offers saving the look as a theme,
                    // after any questions it has.
                    if (step == WizardStep.DONE) {
                        ChangesList(wizard, metrics, wmetrics)
                        SaveAsTheme(wizard, metrics, wmetrics)
                    }
                }
            }
        }
        Spacer(Modifier.height(metrics.u * 4))
        // With keyboardVisible set, the buttons use the second text metrics.
        val buttons = if (keyboardVisible) wmetrics else metrics
        // onClose reaches the buttons as onStay and onConfirm as onFinish. BACK on the first step
        // therefore closes the wizard, the same as the title window's back.
        WizardButtons(wizard, layout, buttons, keyboardVisible, onClose, onConfirm)
    }
}

// Starts the wizard panel animation on the given scope.
private fun launchWizardPanelAnimation(scope: CoroutineScope, animatable: Animatable<Float, AnimationVector1D>) {
    // Animates toward 1 with the default spring. The job is not returned, so it runs until it
    // reaches 1 or the given scope is cancelled.
    scope.launch { animatable.animateTo(1f) }
}

/**
 * BACK / NEXT (or UNDO ALL / KEEP IT on the last step), plus a toggle that flips
 * the preview between the applied draft (AFTER) and the original (BEFORE).
 */
@Composable
private fun WizardButtons(
    wizard: CustomizeWizard,
    layout: CustomizeLayout,
    metrics: GbaTextMetrics,
    keyboardVisible: Boolean,
    onStay: () -> Unit,
    onFinish: () -> Unit,
) {
    // Every button is 1.25 row heights tall and spaced 4u apart, in both the DONE row and the step
    // rows.
    val buttonModifier = Modifier.height(metrics.rowHeight * 1.25f)
    val arrangement = Arrangement.spacedBy(metrics.u * 4)
    // The DONE step swaps BACK, NEXT and the before/after toggle for just UNDO ALL and KEEP IT.
    if (wizard.step == WizardStep.DONE) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = arrangement,
            verticalAlignment = Alignment.Top,
        ) {
            // UNDO ALL is greyed while wizard.changes() is empty. changes() is evaluated again on
            // each recomposition.
            OptionButton(
                label = tk("UNDO ALL"),
                metrics = metrics,
                onClick = remember(wizard) { { wizard.undoAll() } },
                modifier = buttonModifier.weight(1f),
                active = wizard.changes().isNotEmpty(),
            )
            // KEEP IT calls wizard.keep() before onFinish, so the wizard has committed its state
            // before the caller reacts to finishing.
            OptionButton(
                label = tk("KEEP IT"),
                metrics = metrics,
                onClick = remember(wizard, onFinish) { { wizard.keep(); onFinish() } },
                modifier = buttonModifier.weight(1f),
                value = true,
            )
        }
    } else {
        // The three buttons are built as lambdas that take a modifier, so the two layouts below
        // can place them with different weights.
        val backButton: @Composable (Modifier) -> Unit = { modifier ->
            OptionButton(
                label = tk("BACK"),
                metrics = metrics,
                onClick = remember(wizard, onStay) { { if (wizard.first) onStay() else wizard.back() } },
                modifier = modifier,
            )
        }
        val nextButton: @Composable (Modifier) -> Unit = { modifier ->
            OptionButton(
                label = tk("NEXT"),
                metrics = metrics,
                onClick = remember(wizard) { { wizard.next() } },
                modifier = modifier,
                value = true,
            )
        }
        // The label names the view you will switch to: while before is true it reads SEE AFTER,
        // and value highlights it.
        val swapButton: @Composable (Modifier) -> Unit = { modifier ->
            OptionButton(
                label = tk(if (wizard.before) "SEE AFTER" else "SEE BEFORE"),
                metrics = metrics,
                onClick = remember(wizard) { { wizard.toggleBefore() } },
                modifier = modifier,
                value = wizard.before,
                // Disabled on steps without fields.
                active = wizard.step.fields.isNotEmpty(),
            )
        }
        // BACK and NEXT share a row with the swap button full width beneath, except in the
        // wizard-only layout or while the keyboard is up. Then all three sit in one row in the
        // order BACK, swap, NEXT.
        val splitRows = layout != CustomizeLayout.WIZARD_ONLY && !keyboardVisible
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            if (splitRows) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = arrangement,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = arrangement,
                    ) {
                        backButton(buttonModifier.weight(1f))
                        nextButton(buttonModifier.weight(1f))
                    }
                    swapButton(buttonModifier.fillMaxWidth())
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = arrangement,
                ) {
                    backButton(buttonModifier.weight(1f))
                    swapButton(buttonModifier.weight(1f))
                    nextButton(buttonModifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The heading uses the styled group title, always drawn as selected, when OptionColors.style is
 * set. Otherwise it is plain translated text in the accent colour.
 */
@Composable
private fun WizardHeading(text: String, metrics: GbaTextMetrics) {
    val style = OptionColors.style
    if (style != null) {
        StyledGroupTitle(text, metrics, selected = true, palette = style)
    } else {
        GbaText(
            tr(text),
            color = OptionColors.value,
            shadow = OptionColors.valueShadow,
            metrics = metrics,
            modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u * 2)
        )
    }
}

/**
 * Lays a question's choices out as rows of equal-width tiles. Short last rows are padded so their
 * tiles keep the width of full rows.
 */
@Composable
private fun TileGrid(
    question: WizardQuestion,
    wizard: CustomizeWizard,
    metrics: GbaTextMetrics,
    modeMetrics: GbaTextMetrics,
    onSelected: () -> Unit
) {
    // The column count follows the available width and the minimum tile width
    // that the first choice's art needs, with at least two columns.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = metrics.u * 2)) {
        // Only the first choice's art sets the minimum tile width, so a question mixing art kinds
        // is sized by whatever comes first. A question with no choices, or art-less choices, uses
        // 108dp.
        val minTile = when (question.choices.firstOrNull()?.art) {
            is WizardArt.Battle -> 220.dp
            is WizardArt.Theme -> 120.dp
            is WizardArt.InGame, is WizardArt.Font, is WizardArt.Library -> 150.dp
            is WizardArt.Tab -> 96.dp
            is WizardArt.View -> 200.dp
            else -> 108.dp
        }
        // The column count is floor(maxWidth / minTile), clamped to between 2 and the choice
        // count, but never below 2. At 700dp with Battle art (220dp) that gives 3, or 2 if there
        // are only two choices. At 300dp it gives 1, which is raised to 2. With zero choices the
        // range is 2..2.
        val columns = (maxWidth / minTile).toInt().coerceIn(2, max(2, question.choices.size))
        Column(verticalArrangement = Arrangement.spacedBy(metrics.u * 4)) {
            // chunked splits the choices into rows of columns. Five choices in 3 columns give rows
            // of 3 and 2.
            question.choices.chunked(columns).forEach { rowChoices ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
                    verticalAlignment = Alignment.Top
                ) {
                    rowChoices.forEach { choice ->
                        WizardTile(
                            choice,
                            wizard,
                            metrics,
                            modeMetrics,
                            Modifier.weight(1f),
                            onSelected
                        )
                    }
                    // Empty weighted spacers fill the short row, e.g. one spacer after a 2-tile
                    // row in a 3-column grid, so its tiles don't stretch.
                    repeat(columns - rowChoices.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// One selectable wizard choice: optional art above its option button. Tapping a blocked
// choice calls onBlocked and shakes the tile; any other choice is picked in the wizard.
@Composable
private fun WizardTile(
    choice: WizardChoice,
    wizard: CustomizeWizard,
    metrics: GbaTextMetrics,
    compactMetrics: GbaTextMetrics,
    modifier: Modifier,
    onBlocked: () -> Unit = {},
) {
    // slide drives the shake of a blocked tile. It is multiplied by 6dp at the graphics layer.
    val slide = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The same click runs for the art box and the option button, so tapping either part behaves
    // the same way.
    val onClick: () -> Unit = {
        if (choice.blocked) {
            onBlocked()
            // The keyframes send the tile 6dp left at 250 ms, 6dp right at 750 ms and back to rest
            // at 1000 ms. A new tap on the same tile restarts the shake.
            scope.launch {
                slide.snapTo(1f)
                slide.animateTo(0f, keyframes {
                    durationMillis = 1000
                    0f at 0
                    -1f at 250
                    1f at 750
                    0f at 1000
                })
            }
        } else {
            wizard.pick(choice)
        }
    }
    // translation and alpha are set in the layer block, so the shake only re-renders the layer.
    // Blocked tiles always sit at half opacity.
    BoxWithConstraints(modifier.graphicsLayer {
        translationX = slide.value * 6.dp.toPx()
        alpha = if (choice.blocked) 0.5f else 1f
    }) {
        // Tiles narrower than 150dp switch the label to the compact metrics. The row height below
        // still follows the regular metrics, so every tile's button is the same height.
        val labelMetrics = if (maxWidth < 150.dp) compactMetrics else metrics
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            choice.art?.let { art ->
                // Cada tipo de arte tiene su propio aspecto y tamaño base.
                val aspect = when (art) {
                    is WizardArt.View -> 1.6f
                    is WizardArt.Battle -> 1.3111111f
                    is WizardArt.Font, is WizardArt.InGame -> 2.6f
                    else -> 1.6f
                }
                // The art width is artHeight × aspect, capped at the tile's width. Battle gives
                // 150dp × 1.311 ≈ 197dp, and Font or InGame give 72dp × 2.6 = 187.2dp.
                val artHeight = when (art) {
                    is WizardArt.View, is WizardArt.Battle -> 150.dp
                    is WizardArt.Tab -> 44.dp
                    else -> 72.dp
                }
                // The colour and the border unit are captured before the draw lambda, which uses
                // them on every redraw.
                val optionValue = OptionColors.value
                val borderWeight = metrics.u
                // drawWithContent sits before padding, so the frame spans the full box while the
                // art is inset by 3u inside it.
                Box(
                    Modifier
                        .width(minOf(this@BoxWithConstraints.maxWidth, artHeight * aspect))
                        .aspectRatio(aspect)
                        // Solo la fila de texto recibe foco.
                        .focusProperties { canFocus = false }
                        .soundClickable(onClick = onClick)
                        .drawWithContent {
                            // The frame is drawn after the content so it lies on top. Action
                            // choices never get a frame, even when selected.
                            drawContent()
                            // Marco pixel alrededor de la opción activa.
                            if (choice.selected && !choice.action) drawPixelRoundFrame(
                                optionValue,
                                Offset.Zero,
                                size,
                                borderWeight.toPx() * 3,
                                borderWeight.toPx() * 2,
                                borderWeight.toPx(),
                            )
                        }
                        .padding(metrics.u * 3),
                    contentAlignment = Alignment.Center,
                ) {
                    TileArt(art, metrics)
                }
                Spacer(Modifier.height(metrics.u * 2))
            }
            // Fila de opción a lo ancho, con altura 1.2× la de fila.
            OptionButton(
                label = tr(choice.label),
                metrics = labelMetrics,
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().height(metrics.rowHeight * 1.2f),
                active = choice.selected,
            )
        }
    }
}

/** Draws the preview inside one customize tile for each kind of wizard art. */
@Composable
private fun TileArt(art: WizardArt, metrics: GbaTextMetrics) {
    // The colours are read once from OptionColors and passed to the painters positionally.
    // titleFill becomes paper, divider becomes well and headerFill becomes band. TabShow and
    // AddPicture get label in place of divider, which they treat as ink.
    val gameColors = OptionColors.titleFill
    val label = OptionColors.label
    val headerFill = OptionColors.headerFill
    val divider = OptionColors.divider
    when (art) {
        is WizardArt.View -> AppViewPreview(art.view, Modifier.fillMaxSize())
        is WizardArt.Theme -> Box(
            modifier = Modifier.fillMaxHeight().aspectRatio(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // When no theme carries this label, themeSwatch returns null and the box stays empty.
            themeSwatch(art.label)?.invoke()
        }
        is WizardArt.Font -> Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind { tileArtBehind1(art, gameColors, divider, headerFill, metrics, this) },
            contentAlignment = Alignment.Center,
        ) {
            // A fixed sample in the choice's font shows the typeface, independent of the step's
            // text.
            GbaText("Aa Bb 123", label, OptionColors.labelShadow, metrics, font = art.font.family())
        }
        is WizardArt.Size -> {
            // The sample's unit scales the chosen size against the current one. A choice factor of
            // 1.2 with a current factor of 1.0 gives 1.2 / 1.0 × 1.25 = 1.5.
            val sizeMetrics = rememberGbaTextMetrics(
                unit = art.size.factor / AppFonts.currentSize.factor * 1.25f,
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind { tileArtBehind3(art, gameColors, divider, headerFill, metrics, this) },
                contentAlignment = Alignment.Center,
            ) {
                GbaText("Aa", label, OptionColors.labelShadow, sizeMetrics)
            }
        }
        is WizardArt.Dark -> Canvas(modifier = Modifier.fillMaxSize()) {
            drawDarkTile(art.setting, metrics.u.toPx())
        }
        is WizardArt.TabPlace -> Canvas(modifier = Modifier.fillMaxSize()) {
            tileArtCanvas6(art, gameColors, divider, headerFill, metrics, this)
        }
        is WizardArt.TabSize -> Canvas(modifier = Modifier.fillMaxSize()) {
            tileArtCanvas7(art, gameColors, divider, headerFill, metrics, this)
        }
        is WizardArt.TabShow -> Canvas(modifier = Modifier.fillMaxSize()) {
            tileArtCanvas8(art, gameColors, label, headerFill, metrics, this)
        }
        is WizardArt.InGame -> if (art.gameColors) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawGameHues(metrics.u.toPx())
            }
        } else {
            Box(
                modifier = Modifier.fillMaxHeight().aspectRatio(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                themeSwatch(AppColors.chosen.label)?.invoke()
            }
        }
        is WizardArt.Background -> {
            // PICTURE uses the companion or the app slot as art.companion says, and SAME_AS_APP
            // reuses the app slot. Any other background has no slot and always shows the theme
            // swatch.
            val slot = when (art.choice) {
                LookBackground.PICTURE ->
                    if (art.companion) LookSlot.COMPANION else LookSlot.APP
                LookBackground.SAME_AS_APP -> LookSlot.APP
                else -> null
            }
            // The picture is looked up in CustomLook.own for that slot. With none saved there, the
            // tile falls back to the swatch as well.
            val picture = slot?.let { CustomLook.own[it] }
            if (picture != null) {
                // A saved picture fills the tile; otherwise the chosen theme's swatch is shown.
                Box(
                    modifier = Modifier.fillMaxSize().clip(PixelRoundedShape(metrics.u * 3)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LookPictureImage(picture, frozen = true)
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxHeight().aspectRatio(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    themeSwatch(AppColors.chosen.label)?.invoke()
                }
            }
        }
        is WizardArt.Tab -> {
            // Modern view shows glyph tiles, the classic view pixel icons.
            val modern = if (modernView) ModernGlyph.forTab(art.id) else null
            // Each view tries one source: glyph tiles in the modern view, pixel icons in the
            // classic one. HOME falls back to the home pixel icon when neither has a match. Any
            // other unmatched id leaves the box empty.
            val icon = if (!modernView) TabIcons.forTab(art.id) else null
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    modern != null -> ModernTile(
                        modern,
                        Modifier.fillMaxHeight().aspectRatio(1f),
                    )
                    icon != null -> PixelArt(
                        icon.bitmap,
                        icon.palette,
                        Modifier.fillMaxHeight().aspectRatio(1f),
                    )
                    art.id == "HOME" -> PixelIcon(
                        PixelIcons.home,
                        label,
                        Modifier.fillMaxHeight().aspectRatio(1f),
                    )
                }
            }
        }
        is WizardArt.AddPicture -> Canvas(modifier = Modifier.fillMaxSize()) {
            tileArtCanvas15(art, gameColors, label, headerFill, metrics, this)
        }
        is WizardArt.Home -> Canvas(modifier = Modifier.fillMaxSize()) {
            tileArtCanvas16(art, gameColors, divider, headerFill, metrics, this)
        }
        is WizardArt.Battle -> BattleStylePreview(
            style = art.style,
            modifier = Modifier.fillMaxSize().clip(PixelRoundedShape(metrics.u * 3)),
        )
        is WizardArt.Library -> Canvas(modifier = Modifier.fillMaxSize()) {
            tileArtCanvas17(art, gameColors, divider, headerFill, metrics, this)
        }
        is WizardArt.MenuBar -> Canvas(modifier = Modifier.fillMaxSize()) {
            tileArtCanvas18(art, gameColors, divider, headerFill, metrics, this)
        }
    }
}

/** The swatch of the theme labelled [label], or null when no theme has that label. */
private fun themeSwatch(label: String): (@Composable () -> Unit)? =
    availableThemes().firstOrNull { it.label == label }?.let { theme -> { ThemeSwatch(theme, Modifier.fillMaxSize()) } }

// Tile art painters: each gets the tile's art, its three colours, the text metrics
// (whose unit `u` is one art pixel) and the scope to draw into.
private val tileArtBehind1: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, _, _, metrics, sc ->
    sc.drawPixelRoundRect(paper, radius = with(sc) { metrics.u.toPx() } * 3, pixel = with(sc) { metrics.u.toPx() })
}

/**
 * This painter makes the same rounded paper panel as the Font one; it sits under the size sample.
 */
private val tileArtBehind3: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, _, _, metrics, sc ->
    sc.drawPixelRoundRect(paper, radius = with(sc) { metrics.u.toPx() } * 3, pixel = with(sc) { metrics.u.toPx() })
}

/**
 * The cast holds because TileArt calls this painter only from its TabPlace branch. Art of another
 * kind would throw ClassCastException. The tile is drawn non-compact.
 */
private val tileArtCanvas6: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawTabPlace((art as WizardArt.TabPlace).place, false, paper, well, band, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas7: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    // The bottom bar, drawn compact or not as the chosen size says.
    val size = art as WizardArt.TabSize
    sc.drawTabPlace(TabBarPlace.BOTTOM, size.compact, paper, well, band, with(sc) { metrics.u.toPx() })
}

/**
 * Hands the TabShow art straight to drawTabShow, with the third colour used as ink.
 */
private val tileArtCanvas8: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawTabShow(art as WizardArt.TabShow, paper, well, band, with(sc) { metrics.u.toPx() })
}

/**
 * Only paper, ink and the pixel size reach drawAddPicture; the art and the band colour play no
 * part in it.
 */
private val tileArtCanvas15: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, ink, band, metrics, sc ->
    sc.drawAddPicture(paper, ink, with(sc) { metrics.u.toPx() })
}

/**
 * Passes the art's home card so drawHomeCard can light the chosen window.
 */
private val tileArtCanvas16: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawHomeCard((art as WizardArt.Home).card, paper, well, band, with(sc) { metrics.u.toPx() })
}

/**
 * Passes the art's library layout, which picks one of the five mini layouts in drawLibrary.
 */
private val tileArtCanvas17: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    sc.drawLibrary((art as WizardArt.Library).layout, paper, well, band, with(sc) { metrics.u.toPx() })
}

private val tileArtCanvas18: (WizardArt, Color, Color, Color, GbaTextMetrics, DrawScope) -> Unit = { art, paper, well, band, metrics, sc ->
    val mb = art as WizardArt.MenuBar
    // AUTO is drawn as the left bar.
    val place = when (mb.place) {
        MenuBarPlace.AUTO, MenuBarPlace.LEFT -> TabBarPlace.LEFT
        MenuBarPlace.RIGHT -> TabBarPlace.RIGHT
        MenuBarPlace.TOP -> TabBarPlace.TOP
        MenuBarPlace.BOTTOM -> TabBarPlace.BOTTOM
    }
    sc.drawTabPlace(place, mb.compact, paper, well, band, with(sc) { metrics.u.toPx() })
}

/**
 * Paints a rounded paper panel, then a faint wide field, a small square and a plus sign in ink.
 */
private fun DrawScope.drawAddPicture(paper: Color, ink: Color, p: Float) {
    drawPixelRoundRect(paper, radius = p * 3, pixel = p)
    val w = size.width
    val h = size.height
    // a faint picture field, a small square and a plus sign
    drawRect(ink.copy(alpha = 0.25f), Offset(w * 0.2f, h * 0.55f), Size(w * 0.6f, h * 0.25f))
    drawRect(ink.copy(alpha = 0.35f), Offset(w * 0.6f, h * 0.25f), Size(p * 4, p * 4))
    // The plus is centred at (0.32w, 0.36h), with arms reaching 0.16 × min(w, h) each way and 2p
    // thick. On a 100×60 tile with p = 2, the arms are 9.6, so the bar runs from x 22.4 to 41.6
    // and from y 19.6 to 23.6.
    drawRect(ink, Offset(w * 0.32f - minOf(w, h) * 0.16f, h * 0.36f - p), Size(minOf(w, h) * 0.16f * 2, p * 2))
    drawRect(ink, Offset(w * 0.32f - p, h * 0.36f - minOf(w, h) * 0.16f), Size(p * 2, minOf(w, h) * 0.16f * 2))
}

/**
 * Within the tile inset by 3p, PARTY takes the left 49% of the top 62% and MAP the right 49%.
 * TRAINER spans the full width below, after a 2p gap. With w = 100 and p = 2, PARTY runs from x 6
 * to 55 and MAP from 57 to 106.
 */
private fun DrawScope.drawHomeCard(card: HomeCard, paper: Color, well: Color, band: Color, p: Float) {
    // The three home windows, the chosen one lit in the accent.
    drawPixelRoundRect(well, radius = p * 3, pixel = p)
    val w = size.width - p * 6
    val h = size.height - p * 6
    val boxes = mapOf(
        HomeCard.PARTY to Rect(p * 3, p * 3, p * 3 + w * 0.49f, p * 3 + h * 0.62f),
        HomeCard.MAP to Rect(p * 3 + w * 0.51f, p * 3, p * 3 + w, p * 3 + h * 0.62f),
        HomeCard.TRAINER to Rect(p * 3, p * 3 + h * 0.62f + p * 2, p * 3 + w, p * 3 + h),
    )
    for ((c, r) in boxes) {
        // The chosen card is filled with band, and the others with paper at half alpha.
        drawRect(if (c == card) band else paper.copy(alpha = 0.5f), r.topLeft, r.size)
    }
}

/**
 * box places rectangles by fractions of the area inset 3p on each side. box(0.25, 0.05, 0.5, 0.9)
 * therefore covers the middle half across and most of the height.
 */
private fun DrawScope.drawLibrary(layout: LibraryLayout, paper: Color, well: Color, band: Color, p: Float) {
    drawPixelRoundRect(well, radius = p * 3, pixel = p)
    val w = size.width - p * 6
    val h = size.height - p * 6
    fun box(x: Float, y: Float, bw: Float, bh: Float, fill: Color = paper) =
        drawRect(fill, Offset(p * 3 + x * w, p * 3 + y * h), Size(bw * w, bh * h))
    when (layout) {
        // The four rows start at 0, 0.26, 0.52 and 0.78 of the height. Their title lines shrink
        // from 0.60 to 0.42 of the width in 0.06 steps.
        LibraryLayout.LIST -> {
            // stacked rows: cover + title line.
            repeat(4) { i ->
                val y = 0.0f + i * 0.26f
                box(0.0f, y, 0.18f, 0.20f, band)     // cover thumb
                box(0.22f, y + 0.06f, 0.6f - i * 0.06f, 0.08f) // title line
            }
        }
        // Covers are 0.22 wide on a 0.26 pitch, so the fourth column ends at 0.78 + 0.22 = 1.0.
        // Each row is 0.44 tall on a 0.52 pitch.
        LibraryLayout.GRID -> {
            // a 4x2 wall of covers, the first one lit.
            repeat(2) { r -> repeat(4) { c -> box(c * 0.26f, r * 0.52f, 0.22f, 0.44f, if (r == 0 && c == 0) band else paper) } }
        }
        // The slabs are 0.16 wide on a 0.20 pitch starting at 0.02. The middle one starts at the
        // top while the others start 0.18 down, and all are 0.80 tall.
        LibraryLayout.CARTRIDGES -> {
            // game-pak slabs side by side, the middle one raised and lit.
            repeat(5) { i -> box(0.02f + i * 0.20f, if (i == 2) 0.0f else 0.18f, 0.16f, 0.80f, if (i == 2) band else paper) }
        }
        // The two side covers are drawn first, and the band-filled centre cover sits between them
        // without overlapping.
        LibraryLayout.CAROUSEL -> {
            // the chosen cover big and centered, neighbors peeking small.
            box(0.0f, 0.25f, 0.20f, 0.50f); box(0.80f, 0.25f, 0.20f, 0.50f)
            box(0.25f, 0.05f, 0.50f, 0.90f, band)
        }
        // Five small covers on a 0.205 pitch, each 0.18 wide, fill the strip exactly: 4 × 0.205 +
        // 0.18 = 1.0.
        LibraryLayout.SPOTLIGHT -> {
            // one big cover + a strip of small ones below.
            box(0.0f, 0.0f, 1.0f, 0.66f, band)
            repeat(5) { i -> box(0.0f + i * 0.205f, 0.74f, 0.18f, 0.26f) }
        }
    }
}

// ════════════════════════════════════════════════════════════════════════════
//  THE SAVE-AS-A-THEME STEP
// ════════════════════════════════════════════════════════════════════════════

/**
 * Keep the look just made as a theme of its own. One button, and a line that says how it went.
 * Shows nothing when the wizard cannot save a theme.
 */
@Composable
private fun SaveAsTheme(wizard: CustomizeWizard, metrics: GbaTextMetrics, smallMetrics: GbaTextMetrics) {
    // The function returns before anything is composed, including the remembered message, when the
    // wizard cannot save.
    if (!wizard.canSaveTheme) return

    // Holds the line from the last tap; it stays null until the first one.
    var saved by remember { mutableStateOf<String?>(null) }

    Spacer(Modifier.height(metrics.u * 6))
    WizardHeading(tk("SAVE AS A THEME"), metrics)
    GbaText(
        text = tr("Keep this look as a theme of your own, to wear again or share."),
        color = OptionColors.muted, shadow = OptionColors.mutedShadow,
        metrics = smallMetrics,
        modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u * 2),
        maxLines = Int.MAX_VALUE,
    )

    // runCatching turns any throw from saveAsTheme into a message. Success names the saved look. A
    // LookImportError shows its English text, filling in arg when present, and any other failure
    // shows a generic line. Each tap replaces the previous message.
    OptionButton(
        label = tk("SAVE AS A THEME"),
        metrics = metrics,
        onClick = {
            val made = runCatching { wizard.saveAsTheme() }
            saved = made.fold(
                onSuccess = { look -> tr("Saved as {0}. It's in THEME's list.", tr(look.label)) },
                onFailure = { error ->
                    (error as? LookImportError)?.let { importError ->
                        importError.arg?.let { tr(importError.en, it) } ?: tr(importError.en)
                    } ?: tr("Couldn't save it")
                },
            )
        },
        modifier = Modifier.fillMaxWidth().height(metrics.rowHeight * 1.2f),
    )

    saved?.let {
        GbaText(
            text = it,
            color = OptionColors.value,
            shadow = OptionColors.valueShadow,
            metrics = smallMetrics,
            modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u * 2),
            maxLines = Int.MAX_VALUE,
        )
    }
}

// ════════════════════════════════════════════════════════════════════════════
//  What each step is showing, drawn rather than pictured
// ════════════════════════════════════════════════════════════════════════════

/**
 * The dark-mode setting, drawn as a tile: light, dark, or split half light and half dark, each
 * half with a few lines of text in its own colour.
 */
private fun DrawScope.drawDarkTile(setting: DarkModeSetting, pixel: Float) {
    // The whole tile is first filled as a rounded frame, then inset by one pixel on every side for
    // the light or dark face.
    val sun = Color(0xFFF4F4F0)
    val moon = Color(0xFF262B34)
    drawPixelRoundRect(color = Color(0xFF4A4F5A), radius = pixel * 3, pixel = pixel)
    val insetSize = Size(size.width - 2 * pixel, size.height - 2 * pixel)
    when (setting) {
        DarkModeSetting.OFF -> { // Light only
            drawRect(sun, Offset(pixel, pixel), insetSize)
            drawDarkTileLines(Color(0xFF8C8C94), pixel, pixel, size.width - pixel)
        }
        DarkModeSetting.ON -> { // Dark only
            drawRect(moon, Offset(pixel, pixel), insetSize)
            drawDarkTileLines(Color(0xFFCDD1D9), pixel, pixel, size.width - pixel)
        }
        // The split is at half the width. With width 100 and pixel 2, the light half spans x 2 to
        // 50 and the dark half x 50 to 98, each with its own lines.
        DarkModeSetting.AUTO -> { // Half light, half dark
            val mid = size.width / 2f
            drawRect(sun, Offset(pixel, pixel), Size(mid - pixel, insetSize.height))
            drawRect(moon, Offset(mid, pixel), Size(mid - pixel, insetSize.height))
            drawDarkTileLines(Color(0xFF8C8C94), pixel, pixel, mid)
            drawDarkTileLines(Color(0xFFCDD1D9), pixel, mid, size.width - pixel)
        }
    }
}

/** Three lines of text across one span of the dark tile, each shorter than the one above. */
private fun DrawScope.drawDarkTileLines(color: Color, pixel: Float, from: Float, to: Float) {
    // Row r starts at y = 6p + 6p·r, inset 4p from the span's start. Each row is 6p shorter than
    // the one above. For a span from 2 to 98 with p = 2, the widths are 80, 68 and 56.
    repeat(3) { row ->
        drawRect(
            color,
            topLeft = Offset(from + 4 * pixel, pixel * 6 + row * pixel * 6),
            size = Size(to - from - 8 * pixel - row * pixel * 6, pixel * 2),
        )
    }
}

/**
 * Where the menus sit, drawn: a little screen with its bar of menu tabs on that edge, and the page
 * filling the rest.
 */
private fun DrawScope.drawTabPlace(
    place: TabBarPlace,
    compact: Boolean,
    paper: Color,
    well: Color,
    band: Color,
    pixel: Float,
) {
    // Rounded well first; the bar and the page are then inset 3p from its edges.
    drawPixelRoundRect(color = well, radius = pixel * 3, pixel = pixel)

    // The bar, thinner when compact.
    val thickness = if (compact) pixel * 5 else pixel * 9
    val four = Color(0xFFFFFFFF).copy(alpha = 0.85f)
    // Side bars are 1.4 times as thick as top or bottom ones. With p = 2 and not compact, a bottom
    // bar is 18px tall and a left bar 25.2px wide.
    val bar = when (place) {
        TabBarPlace.BOTTOM -> Rect(3 * pixel, size.height - thickness - 3 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.TOP -> Rect(3 * pixel, 3 * pixel, size.width - 3 * pixel, thickness + 3 * pixel)
        TabBarPlace.LEFT -> Rect(3 * pixel, 3 * pixel, thickness * 1.4f + 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.RIGHT -> Rect(size.width - 3 * pixel - thickness * 1.4f, 3 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
    }
    // The five squares split the bar's length minus 6p into equal parts with p gaps. For a 60px
    // side bar at p = 2, each is 9.6 long and they sit 11.6 apart, leaving p free at each end.
    drawRect(band, bar.topLeft, bar.size)
    // Five menu squares along the bar, the active one (in the page's colour) coming first,
    // the dimmer fills after it.
    repeat(5) { index ->
        val square = if (place.side) {
            val length = (bar.height - 6 * pixel) / 5
            val along = index * (length + pixel)
            Rect(bar.left + pixel, bar.top + pixel + along, bar.right - pixel, bar.top + pixel + along + length)
        } else {
            val length = (bar.width - 6 * pixel) / 5
            val along = index * (length + pixel)
            Rect(bar.left + pixel + along, bar.top + pixel, bar.left + pixel + along + length, bar.bottom - pixel)
        }
        // Color.copy sets alpha outright, so the dim squares come out white at 0.55 rather than at
        // 0.85 × 0.55.
        drawRect(if (index == 0) paper else four.copy(alpha = 0.55f), square.topLeft, square.size)
    }

    // The rest of the little screen, on the far side of the bar.
    val page = when (place) {
        TabBarPlace.BOTTOM -> Rect(3 * pixel, 3 * pixel, size.width - 3 * pixel, bar.top - 2 * pixel)
        TabBarPlace.TOP -> Rect(3 * pixel, bar.bottom + 2 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.LEFT -> Rect(bar.right + 2 * pixel, 3 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.RIGHT -> Rect(3 * pixel, 3 * pixel, bar.left - 2 * pixel, size.height - 3 * pixel)
    }
    drawRect(paper, page.topLeft, page.size)
}

/**
 * How the four menu tabs are shown, drawn: each tab with a word bar, a coloured icon, or a plain
 * icon in the ink colour.
 */
private fun DrawScope.drawTabShow(
    art: WizardArt.TabShow,
    paper: Color,
    ink: Color,
    band: Color,
    pixel: Float,
) {
    // The four slots are (width − 10p) / 4 wide, starting at 2p with 2p gaps, so they end 2p from
    // the right edge. Each slot is height − 8p tall and starts 4p down.
    drawPixelRoundRect(color = band, radius = pixel * 3, pixel = pixel)
    val cells = listOf(
        Color(0xFFE85A4A),
        Color(0xFF3C88E0),
        Color(0xFF40B048),
        Color(0xFFE0A010),
    )
    val slot = (size.width - pixel * 5 * 2) / 4
    val box = size.height - pixel * 8
    repeat(4) { index ->
        val left = pixel * 2 + index * (slot + pixel * 2)
        drawRect(paper, Offset(left, pixel * 4), Size(slot, box))
        when {
            // With icons on, a centred square of 0.6 × the shorter side is drawn. plain draws it
            // in ink; otherwise it takes that slot's colour from cells, which holds one colour per
            // slot.
            art.icons -> {
                val mark = minOf(slot, box) * 0.6f
                drawRect(
                    if (art.plain) ink else cells[index],
                    Offset(left + (slot - mark) / 2, pixel * 4 + (box - mark) / 2),
                    Size(mark, mark),
                )
            }
            else -> drawRect(ink, Offset(left + slot * 0.18f, pixel * 4 + box * 0.42f), Size(slot * 0.64f, box * 0.16f))
        }
    }
}

/** Four game hues, drawn as round marks spread evenly across the tile. */
private fun DrawScope.drawGameHues(pixel: Float) {
    val hues = listOf(
        Color(0xFFE0A81C), Color(0xFF2FA86A), Color(0xFFE8742C), Color(0xFF4A5868),
    )
    // The mark side is the smaller of 0.8 × height and width / 5, and the leftover width becomes
    // five equal gaps. A 200×60 tile gives side 40 and gap 8, so the marks start at x 8, 56, 104
    // and 152.
    val side = minOf(size.height * 0.8f, size.width / (hues.size + 1))
    val gap = (size.width - side * hues.size) / (hues.size + 1)
    hues.forEachIndexed { index, colour ->
        drawPixelRoundRect(
            color = colour,
            topLeft = Offset(gap + index * (side + gap), (size.height - side) / 2f),
            size = Size(side, side),
            radius = side / 2f,
            pixel = pixel,
        )
    }
}

// Full-screen preview: a backdrop, the preview content with a tap-to-dismiss
// layer, and an option list of the current wizard choices plus a close button.
@Composable
internal fun FullPreview(wizard: CustomizeWizard, metrics: GbaTextMetrics, strip: GbaTextMetrics, content: @Composable (Modifier, Boolean) -> Unit) {
    // The column is painted a fixed dark backdrop. The preview takes all space above the choice
    // bar.
    Column(
        Modifier
            .fillMaxSize()
            .drawBehind { drawRect(Color(0xFF101318)) }
    ) {
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
        ) {
            // The preview gets fillMaxSize and false. The tap layer is composed after it, so it
            // lies on top and catches every tap first.
            content(Modifier.fillMaxSize(), false)
            // Invisible layer over the preview: a tap anywhere closes it.
            Box(
                Modifier
                    .fillMaxSize()
                    .focusProperties { canFocus = false }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { wizard.fullPreview = false }
            )
        }
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(metrics.u * 3),
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first question of the step is offered here, as one horizontally
                // scrolling row. When a step has no questions, the bar holds just CLOSE.
                val question = WizardChoices.of(wizard.step, wizard).firstOrNull()
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
                ) {
                    // Each choice picks straight into the wizard, and the selected one is
                    // highlighted, so the preview above changes in place.
                    question?.choices?.forEach { choice ->
                        OptionButton(
                            tr(choice.label),
                            metrics,
                            { wizard.pick(choice) },
                            Modifier.height(metrics.rowHeight * 1.2f),
                            value = choice.selected,
                        )
                    }
                }
                OptionButton(
                    tk("CLOSE"),
                    metrics,
                    { wizard.fullPreview = false },
                    Modifier.height(metrics.rowHeight * 1.2f),
                )
            }
        }
    }
}

/**
 * The [WizardTargets] of the enclosing wizard preview; null outside one.
 */
val LocalWizardTargets = staticCompositionLocalOf<WizardTargets?> { null }

/**
 * Tags an element as a wizard target, reporting its window-space bounds to the enclosing
 * [WizardTargets] — so the preview can ring it and zoom toward it. Inert (a plain modifier)
 * when not under a wizard-driven preview.
 */
fun Modifier.wizardTarget(focus: WizardFocus): Modifier = composed {
    // composed reads the local where the element is composed. While a preview is around, every
    // global positioning pass re-reports the element's window bounds under its focus key. Without
    // a preview, the unchanged modifier is returned.
    val targets = LocalWizardTargets.current
    if (targets == null) this else onGloballyPositioned { targets.report(focus, it.boundsInWindow()) }
}

/**
 * Live preview for the current [wizard] step: rings the step's focus target, pulses the
 * ring and, when [zoom] is set, briefly zooms toward the target.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CustomizePreview(
    wizard: CustomizeWizard,
    snapshot: SnapshotView,
    modifier: Modifier = Modifier,
    zoom: Boolean = false,
    /** Item names provided to the preview; null keeps the default. */
    itemNames: ((Int) -> String)? = null
) {
    // One target registry per preview. wizardTarget modifiers inside fill targets.rects, which is
    // read just below.
    val targets = remember { WizardTargets() }
    // Window bounds of the preview box, updated on each layout. They stay Rect.Zero until the
    // first layout, a case that the scale and origin code both allow for.
    val boxSize = remember { mutableStateOf(Rect.Zero) }
    val step = wizard.step
    val glow = remember { Animatable(0f) }
    // lean is the zoom scale, where 1 means unzoomed; glow is the ring's alpha factor from 0 to 1.
    val lean = remember { Animatable(1f) }
    // The focus view's rect, held as the zoom aim — only ever bumped at "whole" view
    // (lean 1), never mid-zoom, so the aim can't drift toward where it's framing.
    val aim = remember { mutableStateOf<Rect?>(null) }

    // The ring is whatever the step's focus element last reported. It is null for WHOLE, and null
    // until that element has been laid out.
    val ring = targets.rects[step.focus]?.takeIf { step.focus != WizardFocus.WHOLE }
    if (lean.value == 1f && ring != null && ring != aim.value) {
        aim.value = ring
    }
    // The sequence restarts, cancelling any running one, whenever wizard.pulse or the step
    // changes. A WHOLE step ends at once with the ring hidden and the zoom reset.
    LaunchedEffect(wizard.pulse, step) {
        if (step.focus == WizardFocus.WHOLE) {
            glow.snapTo(0f)
            lean.snapTo(1f)
            return@LaunchedEffect
        }
        // aim is read only after this 120 ms wait, so it includes any update made meanwhile by
        // recomposition.
        delay(120)
        // With LightCompanion on, the ring just shows steadily at full strength, with no pulse and
        // no zoom.
        if (LightCompanion.on) {
            glow.snapTo(1f)
            return@LaunchedEffect
        }
        val aimSubject = aim.value
        // The scale is floor(min(2, 0.9 × box/aim on each axis)), at least 1, so it is only ever 1
        // or 2. A 400×300 box with a 150×100 aim gives 2.4 and 2.7, capped to 2. A 250-wide aim
        // gives 1.44, so 1. Before layout the box is zero, which also yields 1.
        val scaleValue = if (aimSubject != null) {
            floor(min(2f, min(boxSize.value.width * 0.9f / aimSubject.width, boxSize.value.height * 0.9f / aimSubject.height))).coerceAtLeast(1f)
        } else {
            1f
        }
        // The zoom runs only when the caller asks for it and the target is small enough for a 2×
        // view.
        if (zoom && scaleValue > 1f) {
            lean.animateTo(scaleValue, tween(320))
        }
        // The ring pulses twice between full and 0.25, flashes full once more and holds for 700
        // ms. The zoom then eases back before the ring fades over 400 ms.
        repeat(2) {
            glow.animateTo(1f, tween(220))
            glow.animateTo(0.25f, tween(300))
        }
        glow.animateTo(1f, tween(220))
        delay(700)

        if (lean.value != 1f) {
            lean.animateTo(1f, tween(320))
        }
        glow.animateTo(0f, tween(400))
    }

    // The colour is read during composition so the Canvas below can draw with it.
    val focusRingColor = AppColors.focusRing
    Box(modifier = modifier
        .clipToBounds()
        .onGloballyPositioned { boxSize.value = it.boundsInWindow() }
        // The preview is only for show: focus never enters it.
        .focusProperties { enter = { FocusRequester.Cancel } }
        .focusGroup()
    ) {
        // The origin is the aim's centre as a fraction of the box, clamped to 0..1. With the box
        // at left 0 and 400 wide, an aim centred at x 300 gives 0.75. Without an aim, or before
        // layout, scaling is about the centre.
        val aimed = aim.value
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = lean.value
                    scaleY = lean.value
                    transformOrigin = aimed
                        ?.takeIf { boxSize.value.width > 0f }
                        ?.let {
                            TransformOrigin(
                                ((it.center.x - boxSize.value.left) / boxSize.value.width).coerceIn(0f, 1f),
                                ((it.center.y - boxSize.value.top) / boxSize.value.height).coerceIn(0f, 1f)
                            )
                        } ?: TransformOrigin.Center
                }
        ) {
            // Children report into this preview's targets and get the caller's item names. The
            // back and overlay locals are cleared for everything shown inside.
            CompositionLocalProvider(
                LocalWizardTargets provides targets,
                LocalItemNames provides itemNames,
                LocalCompanionBack provides null,
                LocalOverlayStack provides null
            ) {
                // The battle and library steps have their own previews. Every other step shows the
                // companion screen itself.
                when {
                    step == WizardStep.BATTLE -> {
                        BattleStylePreview(wizard.battleStyle, Modifier.fillMaxSize())
                    }
                    step == WizardStep.LIBRARY -> {
                        LibraryMiniPreview(wizard.libraryLayout, Modifier.fillMaxSize())
                    }
                    else -> {
                        // Any change to the step's preview tab or mon, or to the wizard's
                        // companion tabs, discards the screen and composes a new one with those
                        // initial values.
                        key(step.previewTab, step.previewMon, wizard.companionTabs) {
                            // The settings are remembered per wizard inside the key, so they are
                            // rebuilt whenever the key changes.
                            val settings = remember(wizard) { PreviewSettings(wizard) }
                            CompanionScreen(
                                snapshot = snapshot,
                                settings = settings,
                                initialTab = step.previewTab,
                                initialMon = step.previewMon,
                            )
                        }
                    }
                }
            }
        }
        // The ring's Canvas sits outside the scaled layer, so lean doesn't scale it. It is a
        // circle whose diameter is the rect's longer side; an 80×40 target gives radius 40. At
        // glow 0 it is fully transparent.
        if (ring != null) {
            Canvas(Modifier.fillMaxSize()) {
                // The target is in window space; move it into the box's coordinates.
                val local = ring.translate(-boxSize.value.left, -boxSize.value.top)
                drawCircle(
                    color = focusRingColor.copy(alpha = 0.98f * glow.value),
                    radius = local.maxDimension / 2f,
                    center = local.center,
                    style = Stroke(width = 5.dp.toPx())
                )
            }
        }
    }
}
