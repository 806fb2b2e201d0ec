/*
 * Edits the touch layout for the stage's orientation, keeping an unsaved draft in remembered state
 * and placing it with TouchGeometry.place whenever the draft or stage changes. Every change,
 * whether a move, a rescale or a tray long press, goes through edit. edit rebuilds the current
 * game's whole place map from the latest placement and writes it back into draft, which causes a
 * fresh placement. The preview draws the stage on a canvas measured in 8-pixel cells and a
 * horizontally mirrored pad of control widgets. Below it sit a tray of hidden controls, a hint
 * line, DONE and two hold-to-toggle labels. Back and DONE both hand the draft to onDone.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput

import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchStage
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.SkinFit
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import com.garromex.app.companion.i18n.tr
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import com.garromex.app.companion.ui.theme.pixelFontFamily
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.TouchPlace
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import com.garromex.app.companion.i18n.tk

/**
 * Full-screen editor for one orientation's touch layout: controls are
 * moved and scaled on the stage, and hidden ones rest in a tray. The
 * preview is placed by [TouchGeometry]; [onDone] receives the edited layout.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TouchLayoutEditor(
    stage: TouchStage,
    style: TouchControlsStyle,
    m: GbaTextMetrics,
    onDone: (TouchLayout) -> Unit,
    /** Screenshot drawn in the game area; a stand-in is drawn without one. */
    score: ImageBitmap? = null,
    calm: Boolean = false,
) {
    // portrait selects which of the style's two layouts is loaded into the draft and which
    // orientation the placement uses.
    val portrait = stage.portrait
    val view = stage.area
    // Plain remember with no keys, so the draft is read from style only on first composition;
    // later changes to style do not reset edits in progress.
    var draft by remember { mutableStateOf(style.layoutFor(portrait)) }
    var selected by remember { mutableStateOf<TouchButton?>(null) }
    var snapping by remember { mutableStateOf(true) }
    // bare is set only by a long press on BACK in the tray; it switches the tray to a hidden-count
    // label and changes which hint is shown.
    var bare by remember { mutableStateOf(false) }
    // expandPhase and sleepPhase follow the holds on the full-size pill and the SHRINK label, and
    // they only change colours and text here.
    var expandPhase by remember { mutableStateOf(false) }
    var sleepPhase by remember { mutableStateOf(false) }
    // Merging the draft into the style lets the placement below see unsaved edits.
    val draftStyle = style.withLayout(portrait, draft)
    // Recomputed only when draftStyle or stage differs from the last composition; each assignment
    // to draft yields a new draftStyle and so a new placement.
    val rawStage = remember(draftStyle, stage) {
        TouchGeometry.place(
            draftStyle, view.width, view.height, stage.dp, portrait,
            stage.gameAspect, stage.gameBoy, ds = stage.ds,
        )
    }
    // Going through rememberUpdatedState lets edit, moveTo and the long-press lambdas read the
    // newest placement instead of the one captured when they were created.
    val raw by rememberUpdatedState(rawStage)
    // live is the draft's place map for the current game, keyed by button, and parked lists the
    // buttons in it marked hidden.
    val live = draft.forGame(stage.ds)
    val parked = live.filterValues { it.hidden }.keys.toList()
    // Back hands the edited layout to onDone.
    val exit = { onDone(draft) }
    CompanionBackHandler(onBack = exit)
    val measurer = rememberTextMeasurer(cacheSize = 24)
    val label = pixelFontFamily()

    // Turns the given item positions, by default the current placement, back into TouchPlace
    // entries and replaces the whole game map in the draft, with the one button passed through
    // retune. Visible buttons are therefore re-derived from geometry on every edit, not just the
    // one being changed.
    fun edit(
        button: TouchButton,
        items: List<TouchGeometry.Item> = raw.items,
        retune: (TouchPlace) -> TouchPlace = { it },
    ) {
        val placed = raw
        val live = draft.forGame(stage.ds)
        // Each button's draft scale is fed back into placesOf; a button with no entry in live is
        // treated as scale 1.
        val laid = TouchGeometry.placesOf(items, placed.w, placed.h, placed.dp) { live[it]?.scale ?: 1f }
        // With Map plus the right side wins, so a hidden button keeps its stored entry even if
        // placesOf also returned it.
        val full = laid + live.filterValues { it.hidden }
        // A button found in neither the laid nor the hidden entries leaves the draft unchanged.
        val current = full[button] ?: return
        draft = draft.withGame(stage.ds, full + (button to retune(current)))
    }

    // Moves one control's centre to (x, y) in placement pixels. Snapping rounds to multiples of 8
    // × dp; with dp = 2.5 the grid is 20, so x = 47 becomes round(2.35) × 20 = 40.
    fun moveTo(button: TouchButton, x: Float, y: Float) {
        val items = raw
        val item = items.item(button) ?: return
        val grid = 8 * items.dp
        val snappedX = if (snapping) (x / grid).roundToInt() * grid else x
        val snappedY = if (snapping) (y / grid).roundToInt() * grid else y
        val half = item.w / 2
        val halfH = item.h / 2
        // The centre is clamped so the control stays inside the area: w = 100 with item.w = 30
        // limits cx to 15..85. maxOf keeps the upper bound from falling below the lower one when
        // the control is wider than the area, since coerceIn throws on an empty range.
        val moved = item.copy(
            cx = snappedX.coerceIn(half, maxOf(half, items.w - half)),
            cy = snappedY.coerceIn(halfH, maxOf(halfH, items.h - halfH)),
        )
        // Only the moved item is swapped out; the others keep their placed positions when edit
        // re-lays them.
        val replaced = items.items.map { if (it.button == button) moved else it }
        edit(button, replaced)
    }

    // Multiplies the stored scale and clamps it to 0.5..2; a scale of 1.8 with factor 1.25 gives
    // 2.25, stored as 2.
    fun resize(button: TouchButton, factor: Float) {
        edit(button) { old -> old.copy(scale = (old.scale * factor).coerceIn(0.5f, 2f)) }
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize(),
    ) {
        // Side padding is the larger of 12dp and 15% of the full width, e.g. 60dp on a 400dp-wide
        // screen.
        Column(
            Modifier
                .padding(horizontal = maxOf(12.dp, maxWidth * 0.15f))
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
        ) {
            // One cell stands for 8 stage pixels, and the smaller of the width fit and the height
            // fit wins, with 150dp held back for the controls below. Width 360dp over 240/8 = 30
            // cells gives 12dp; height (600 − 150)dp over 160/8 = 20 cells gives 22.5dp; cellDp is
            // 12dp. maxWidth here is the outer box's width, not the padded column's.
            val cellDp = minOf(
                maxWidth / (view.width / 8),
                (maxHeight - 150.dp).coerceAtLeast(0.dp) / (view.height / 8),
            )
            // On a screen shorter than 150dp the height term is 0, so cellPx is 0 and every widget
            // below takes the grey unplaced colour.
            val cellPx = with(LocalDensity.current) { cellDp.toPx() }
            val ctx = LocalDensity.current
            // Each widget is one eighth of the placement's dp factor, converted from pixels, which
            // matches the 1/8 SCALE caption.
            val previewDp = with(ctx) { (raw.dp * 0.125f).toDp() }
            // Yields raw itself; because raw is one of the keys, the value is replaced with every
            // new placement and also when any other listed input changes.
            val frozen = remember(
                raw, portrait, style.padScale, style.buttonScale,
                style.centreGap, calm, draft.games[stage.ds],
            ) { raw }

            @Composable
            fun Widget(item: TouchGeometry.Item) {
                key(item.button) {
                    val placed = item.button !in parked && cellPx > 0f
                    val colour = if (placed) item.button.colour else Color(0xFF556677)
                    Box(
                        Modifier
                            .size(previewDp)
                            .background(colour.copy(alpha = 0.45f), item.button.shape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            item.button.label, color = Color(0xFFFFF6E6),
                            fontFamily = label, fontSize = 11.sp,
                            style = TextStyle(
                                textAlign = TextAlign.Center,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                    }
                }
            }
            // The canvas spans the placement's width and height in cells, e.g. a 240 × 160
            // placement at 12dp per cell is 360dp × 240dp.
            Canvas(Modifier.size(cellDp * (frozen.w / 8), cellDp * (frozen.h / 8))) {
                drawStage(stage, score)
            }
            // scaleX = −1 with the origin at the top centre mirrors the pad left to right about
            // its own centre line without shifting it sideways.
            PagePad(
                frozen, { Widget(it) },
                Modifier.graphicsLayer(scaleX = -1f, transformOrigin = TransformOrigin(0.5f, 0f)),
                grip = false,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "1/8 SCALE", color = OptionColors.muted, fontFamily = label,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "?", color = OptionColors.headingDeep, fontFamily = label,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    modifier = Modifier.textButton("?") {
                        // The help dialog's lines are passed as one list, one entry per
                        // instruction.
                        showOptionsMessage("EDIT MODE", listOf(
                            "DRAG a control to MOVE it.",
                            "DRAG the orange dot (or PINCH) to SCALE it by hand.",
                            "TAP a control to SELECT it, then tap again for a FINE NUDGE.",
                            "SNAP guides fly in by magnetism as you move: a green line on a CONTROL is a matching SIDE or GAP, on the SCREEN the GAME edge, a notch or divider.",
                            "TRY IT FULL SIZE expands the GBA in place; HOLD TO SLEEP curtains the game until you tap a control or the help.",
                            "SNAP TO GRID locks moves to the 8-pixel lattice.",
                            "The go-button soft keys ARRANGE — ADD the one this game needs, HIDE if you never press it; hidden controls rest in the tray. Just MOVE never hides. SELECT BACK and START FORWARD park by default, re-homing without losing your place, so you can hold cancel while you move; toggle CANCEL/SELECT BACK and SHOULDERS during EACH game in the settings. SYSTEM BACK quits. They recall per game, edit them here.",
                            "Need them on EVERYWHERE rather than one game at a time? The quick settings have a YES/NO master for each: B BACK, A OK and the go-button soft keys apply to every game, while CANCEL/SELECT BACK and SHOULDERS unlock the override above.",
                        ))
                    },
                )
            }
            // With nothing hidden and bare off, this single status line takes the place of the
            // tray.
            if (parked.isEmpty() && !bare) {
                Text(
                    "EVERYTHING IS PLACED. DRAG HAS LOCKED THE LIVE GAME LAYOUT.", color = OptionColors.muted,
                    fontFamily = label, fontSize = 11.sp, textAlign = TextAlign.Center,
                )
            } else {
                Row(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Capacity covers the optional SELECT offer plus every parked button.
                    val shown = ArrayList<TouchButton>(1 + parked.size)
                    // SELECT is offered in the tray only while nothing is selected, bare mode
                    // is off and it is not already parked.
                    if (selected == null && !bare && TouchButton.SELECT !in parked) shown += TouchButton.SELECT
                    // Parked buttons follow the SELECT offer in the order parked lists them.
                    shown += parked
                    shown.forEach { button ->
                        key("tray-$button") {
                            // Each slot is 38 × 30dp and takes the slot fill while its button is
                            // selected. A plain tap does nothing on any slot. A long press on a
                            // button other than SELECT or BACK first asks the draft for an
                            // automatic slot on this game, then, if the draft reports a default
                            // place, writes it through edit, which reads the draft just
                            // reassigned.
                            Box(
                                Modifier
                                    .size(38.dp, 30.dp)
                                    .background(
                                        if (button == selected) OptionColors.slotFill else OptionColors.card,
                                        RectangleShape,
                                    )
                                    .then(
                                        when (button) {
                                            // A tap does nothing; only a long press acts, and here
                                            // it hides SELECT in the draft, or restores it once parked.
                                            TouchButton.SELECT -> Modifier.combinedClickable(
                                                onClick = {},
                                                onLongClick = { edit(TouchButton.SELECT) { it.copy(hidden = TouchButton.SELECT !in parked) } },
                                                role = Role.Button,
                                            )
                                            // Long-pressing BACK turns bare mode on, which swaps
                                            // in the hidden-count label and the later hint texts.
                                            TouchButton.BACK -> Modifier.combinedClickable(
                                                onClick = {},
                                                onLongClick = { bare = true },
                                                role = Role.Button,
                                            )
                                            else -> Modifier.combinedClickable(
                                                onClick = {},
                                                onLongClick = {
                                                    draft = draft.withAutoGameSlot(button, stage.ds)
                                                    val restored = draft.defaultGameOf(stage.ds, button)
                                                    if (restored != null) edit(button) { restored }
                                                },
                                                role = Role.Button,
                                            )
                                        },
                                    )
                                    .drawBehind {
                                        // The 1dp outline is converted to pixels here because
                                        // drawRect works in pixels.
                                        drawRect(color = Color(0xFF5A4A36), size = size, style = Stroke(width = 1.dp.toPx()))
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    button.label, color = OptionColors.button, fontFamily = label,
                                    fontSize = 10.sp,
                                    style = TextStyle(
                                        textAlign = TextAlign.Center,
                                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                                    ),
                                )
                            }
                        }
                    }
                    // Only in bare mode with something parked. The label reads "N HIDDEN ->" while
                    // it can scroll right, "<- KEPT" once it can only scroll back, and a plain
                    // count when it fits; it uses the pride colour whenever it can scroll either
                    // way.
                    if (parked.isNotEmpty() && bare) {
                        val scroll = rememberScrollState()
                        Text(
                            when {
                                scroll.canScrollForward ->
                                    "${parked.size} HIDDEN ->"
                                scroll.canScrollBackward ->
                                    "<- KEPT"
                                else ->
                                    "${parked.size} HIDDEN"
                            },
                            color = if (scroll.canScrollForward || scroll.canScrollBackward) {
                                OptionColors.pride
                            } else {
                                OptionColors.indent
                            },
                            fontFamily = label, fontSize = 10.sp,
                            style = TextStyle(
                                textAlign = TextAlign.Center,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 5.dp)
                                .horizontalScroll(scroll),
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                Spacer(Modifier.height(3.dp))
                Spacer(Modifier.height(6.dp))
                // Cases are tried in order, so a selection always wins and the sleep and preview
                // hints appear only in bare mode with nothing selected; with both holds active,
                // the sleep hint takes precedence.
                Text(
                    when {
                        selected != null ->
                            "DRAG TO MOVE · NUDGE DOES ONE CELL · DRAG ○ TO SCALE"
                        !bare ->
                            "TAP A CONTROL TO EDIT IT · LONG-PRESS B BACK TO EDIT RUN/SELECT BACK"
                        sleepPhase ->
                            "SLEEPING · TAP A CONTROL, OR THE HELP, TO WAKE"
                        expandPhase ->
                            "PREVIEW · HOLD FOR THE OVERLAY TOGETHER"
                        else ->
                            "TAP TO SELECT/NUDGE · DRAG TO MOVE · DONE AUTO-SAVES"
                    },
                    color = OptionColors.headingDeep, fontFamily = label, fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
                // The two weight(1f) boxes take equal leftover space on either side, keeping DONE
                // centred whatever the label beside it measures.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f))
                    // DONE runs the same exit as system Back, and its border takes the accent
                    // colour while sleepPhase is on.
                    Button(
                        onClick = exit,
                        modifier = Modifier
                            .pillShape()
                            .border(
                                1.dp,
                                if (sleepPhase) OptionColors.uiAccent
                                else OptionColors.button,
                                RoundedCornerShape(99.dp),
                            ),
                        contentPadding = PaddingValues(horizontal = 24.dp),
                        shape = RoundedCornerShape(99.dp),
                        colors = optionsButtonColors(selected = false),
                        elevation = androidx.compose.material3.ButtonDefaults.buttonElevation(
                            0.dp,
                            0.dp,
                            0.dp,
                        ),
                    ) {
                        Text("DONE", fontFamily = label, fontSize = 13.sp)
                    }
                    // The hold callback reports a held flag; comparing it with sleepPhase first
                    // turns repeated reports of the same state into no-ops, so the flag flips only
                    // on a real change.
                    Box(Modifier.weight(1f)) {
                        Text(
                            if (sleepPhase) "SLEEPING" else "SHRINK IT DOWN!",
                            color = if (sleepPhase) OptionColors.uiAccent
                            else OptionColors.subheading,
                            fontFamily = label, fontSize = 11.sp,
                            maxLines = 1, softWrap = false,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .quickSetupKeyHolds(onHeldChange = {
                                    if (it != sleepPhase) sleepPhase = !sleepPhase
                                }),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Same hold pattern as the SHRINK label, driving expandPhase; the pill fills with
                // the accent colour while it is held.
                Column(
                    Modifier
                        .pillShape()
                        .background(
                            if (expandPhase) OptionColors.uiAccent else Color(0xFF4E6570),
                            RoundedCornerShape(99.dp),
                        )
                        .quickSetupKeyHolds(onHeldChange = {
                            if (it != expandPhase) expandPhase = !expandPhase
                        }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The caption follows expandPhase, so it offers the way back while the hold is
                    // active.
                    Text(
                        if (expandPhase) "RETURN TO GRID" else "TRY IT FULL SIZE",
                        color = OptionColors.headingDeep, fontFamily = label, fontSize = 11.sp,
                        maxLines = 1, softWrap = false,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                    )
                }
            }
        }
    }
}
