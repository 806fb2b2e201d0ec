package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.Prefs

/**
 * Layout state of the game screen: the landscape side panel, the portrait
 * companion split and the tab that reopens a closed companion.
 */
class GameScreenState(
    side: SidePanelState = SidePanelState(),
    portrait: PortraitPanelState = PortraitPanelState(),
    private val saveSide: (SidePanelState) -> Unit = {},
    private val savePortrait: (PortraitPanelState) -> Unit = {},
    private val windowChanged: (Boolean) -> Unit = {},
    private val companionHidden: () -> Unit = {},
) {
    /** Restores both panels from [prefs] and writes every saved change back to them. */
    constructor(
        prefs: Prefs,
        windowChanged: (Boolean) -> Unit = {},
        companionHidden: () -> Unit = {},
    ) : this(
        side = SidePanelState(
            window = prefs.companionWindow,
            docked = prefs.sidePanelDocked,
            widthFraction = prefs.sidePanelWidth,
        ),
        portrait = PortraitPanelState(
            ratio = prefs.portraitCompanionRatio,
            hidden = prefs.portraitCompanionHidden,
            underGame = prefs.portraitCompanionUnderGame,
        ),
        saveSide = {
            prefs.sidePanelWidth = it.widthFraction
            prefs.sidePanelDocked = it.docked
        },
        savePortrait = {
            if (it.canHide) {
                // A layout that can hide stores its ratio and hidden flag under the companion
                // keys.
                prefs.portraitCompanionRatio = it.ratio
                prefs.portraitCompanionHidden = it.hidden
            } else {
                // A layout that cannot hide keeps its own ratio key and never saves the hidden
                // flag.
                prefs.portraitDsRatio = it.ratio
            }
        },
        windowChanged = windowChanged,
        companionHidden = companionHidden,
    )

    private val sideState = mutableStateOf(side)
    private val portraitState = mutableStateOf(portrait)

    val side: SidePanelState get() = sideState.value
    val portrait: PortraitPanelState get() = portraitState.value

    var openTabShown by mutableStateOf(true)

    var tabInHud by mutableStateOf(false)

    var tabRaised by mutableStateOf(false)

    internal var gripPlacement by mutableStateOf(PortraitLayout.Grip.ABOVE)

    fun setSide(value: SidePanelState, save: Boolean = false) {
        // Read before the replace so the callbacks fire only on a change, not on every update.
        val open = side.windowOpen
        val shown = side.shown
        sideState.value = value
        if (open != value.windowOpen) windowChanged(value.windowOpen)
        if (shown && !value.shown) companionHidden()
        if (save) saveSide(value)
    }

    fun setPortrait(value: PortraitPanelState, save: Boolean = false) {
        // A layout that cannot hide counts as shown while enabled, whatever its hidden flag says.
        val shown = portrait.enabled && (!portrait.hidden || !portrait.canHide)
        portraitState.value = value
        // Fires only on the step from shown to gone, never again while it stays hidden.
        if (shown && (!value.enabled || value.hidden && value.canHide)) companionHidden()
        if (save) savePortrait(value)
    }

    fun show() = setSide(side.show())

    fun hide() = setSide(side.hide())

    fun toggleDock() = setSide(side.copy(docked = !side.docked), save = true)

    // Plain fields, not snapshot state: writing them causes no recomposition.
    var width = 0
        internal set

    var height = 0
        internal set

    var gameHeight = 0
        internal set

    var gripHeight = 0
        internal set

    var topSafe by mutableStateOf(0)

    // Shared by side and portrait drags; each start overwrites all three.
    private var dragStart = 0
    private var dragWidth = 0
    private var dragHeight = 0

    internal fun startSideDrag() {
        dragStart = side.arrange(width).panelWidth
        dragWidth = width
        dragHeight = height
    }

    internal fun dragSide(dx: Float) = setSide(side.resized(dragStart, dx, dragWidth))

    /** Lets go of the divider, snapping against the size the drag started with. */
    internal fun finishSideDrag() = setSide(side.snapped(dragWidth, dragHeight), save = true)

    private fun upright(): PortraitLayout.Arrangement =
        PortraitLayout.arrange(
            width, height, gameHeight, gripHeight, portrait.ratio,
            portrait.underGame, portrait.expand, portrait.padStrip,
            portrait.hidden && portrait.canHide,
        )

    // Grip plus the pad strip under the game, capped at a third of the height. Example: grip 40,
    // strip 500, height 1200 gives 40 + 400 = 440.
    private fun reserve(): Int =
        gripHeight + if (portrait.underGame && portrait.padStrip > 0) minOf(portrait.padStrip, height / 3) else 0

    fun togglePortrait() = setPortrait(portrait.copy(hidden = !portrait.hidden), save = true)

    /**
     * A tap on the grip: a hidden companion is shown again, otherwise
     * [PortraitLayout.tap] picks the next ratio and whether to hide.
     */
    internal fun stepPortrait() {
        // Also keeps the division by width below from seeing zero.
        if (portrait.hinge != null || width <= 0) return
        if (portrait.hidden && portrait.canHide) {
            setPortrait(portrait.copy(hidden = false), save = true)
            return
        }
        // Steps from the arranged height on screen, not the stored ratio. Example: 540 px at width
        // 1080 gives 0.5.
        val ratio = upright().companionHeight.toFloat() / width
        val stepped = PortraitLayout.tap(width, height, gameHeight, ratio, reserve(), portrait.canHide)
        setPortrait(portrait.copy(ratio = stepped.ratio, hidden = stepped.hide), save = true)
    }

    /** Starts from the current arrangement rather than the stored ratio. */
    internal fun startPortraitDrag() {
        dragStart = upright().companionHeight
        dragWidth = width
        dragHeight = height
        // Grabbing the grip of a hidden companion shows it again.
        if (portrait.hidden && portrait.canHide) setPortrait(portrait.copy(hidden = false))
    }

    internal fun dragPortrait(dy: Float) {
        if (portrait.hinge != null || width <= 0) return
        // The drag direction depends on where the companion sits.
        val sign = if (portrait.underGame && !portrait.expand) 1 else -1
        setPortrait(portrait.copy(
            ratio = ((dragStart + sign * dy) / dragWidth.coerceAtLeast(1)).coerceAtLeast(0f),
        ))
    }

    internal fun finishPortraitDrag() {
        if (portrait.hinge != null || width <= 0) return
        // Snaps only while the frame still has the size the drag started with;
        // otherwise the dragged ratio is kept as it is.
        val ratio = if (width != dragWidth || height != dragHeight) portrait.ratio
            else PortraitLayout.snap(width, height, gameHeight,
                upright().companionHeight.toFloat() / width, reserve())
        setPortrait(portrait.copy(ratio = ratio), save = true)
    }
}
