/*
 * Scales and hosts a companion UI, either inline as a side panel or as a centred window over a
 * dimming scrim. sidePanelDensity picks a density so fixed dp minimums fill the given pixels, and
 * companionWindowSize picks the window's pixel size from the screen. SidePanelHost sizes the
 * window twice: once in BoxWithConstraints to decide where the close button goes, and again in its
 * Layout, which records the window bounds that the scrim's tap handler reads. The close action is
 * shared through LocalTopBarClose, and a bar wrapped in WithTopBarClose counts itself in takers so
 * the host leaves out its own button. Menu keys go either to a caller's onMenuKey or to a default
 * handler that moves focus.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.ui.unit.times
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

import com.garromex.app.companion.FoldMode
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** Dims the game behind the companion window. */
private val WINDOW_SCRIM = Color(0x8C000000)

/** Share of the screen aspect the window takes, clamped between the two aspects below. */
private const val WIDE_SHARE = 0.78f
private const val THOR_BOTTOM_ASPECT = 1.1481482f
/**
 * Example: a 2400×1080 px screen gives 2400/1080×0.78 ≈ 1.73, which is clamped down to 1.4.
 */
private const val MAX_WINDOW_ASPECT = 1.4f

/** Largest shares of the screen width and height the window may take. */
private const val WINDOW_MAX_WIDTH = 0.94f
/**
 * The height share is applied first, and the dp cap in overlayMaxHeight can only lower it.
 */
private const val WINDOW_HEIGHT = 0.88f

/**
 * The cap on window height in dp; overlayMaxHeight turns it into px at the screen's own density.
 */
const val OVERLAY_MAX_HEIGHT_DP = 480f
const val COMPACT_TEXT_INCHES = 2.5f

/** The side panel's density never drops below what these dp sizes need. */
private const val SIDE_PANEL_MIN_WIDTH_DP = 500f
/**
 * sidePanelDensity divides the available height by this, so the content lays out exactly this many
 * dp tall; 1080 px gives a density of 2.625.
 */
private const val THOR_BOTTOM_HEIGHT_DP = 411.42856f
/**
 * The close button's opacity when the window fills the screen and the button is drawn over
 * content.
 */
private const val FULL_SCREEN_CLOSE_ALPHA = 0.55f

/** The window's close action, offered to a top bar that can show it; see [WithTopBarClose]. */
val LocalTopBarClose = staticCompositionLocalOf<TopBarClose?> { null }

/** The density that fits the companion into [widthPx]×[heightPx], never below 1. */
fun sidePanelDensity(widthPx: Int, heightPx: Int): Float {
    // The smaller scale wins so both minimums fit. Example: 2000×1080 px gives min(1080/411.43 ≈
    // 2.625, 2000/500 = 4) = 2.625.
    return minOf(heightPx / THOR_BOTTOM_HEIGHT_DP, widthPx / SIDE_PANEL_MIN_WIDTH_DP)
        .coerceAtLeast(1f)
}

/**
 * Runs [content] at the [sidePanelDensity] of the space it gets; [compact] steps the text
 * down by one size.
 */
@Composable
fun SidePanelCompanion(compact: Boolean = false, content: @Composable () -> Unit) {
    // The density comes from the constraints this box receives, so the same content scales to
    // whatever space the parent grants.
    BoxWithConstraints {
        val density = LocalDensity.current
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        // Only the density changes; fontScale is kept from the outer Density, so the text size
        // setting still applies.
        CompositionLocalProvider(
            LocalDensity provides Density(sidePanelDensity(w, h), density.fontScale),
            LocalTextStep provides if (compact) -1 else 0,
        ) {
            content()
        }
    }
}

/** The size the window takes on the [widthPx]×[heightPx] screen (in device px). */
fun companionWindowSize(
    widthPx: Int,
    heightPx: Int,
    density: Float,
): Pair<Int, Int> {
    // Example: 1080 px tall at density 2.625 gives min(1080×0.88 → 950, 2.625×480 = 1260) = 950.
    val top = minOf((heightPx * WINDOW_HEIGHT).roundToInt(), overlayMaxHeight(density))
    // The height leads, the width follows the screen's proportion.
    val aspect = (widthPx.toFloat() / heightPx * WIDE_SHARE)
        .coerceIn(THOR_BOTTOM_ASPECT, MAX_WINDOW_ASPECT)
    // Continuing on a 2400 px wide screen: aspect 1.4, 950×1.4 = 1330, min(2400×0.94 → 2256, 1330)
    // = 1330 px wide.
    val width = minOf((widthPx * WINDOW_MAX_WIDTH).roundToInt(), (top * aspect).roundToInt())
    return width to top
}

/** The largest window height, in px, at the given density. */
fun overlayMaxHeight(density: Float): Int = (density * OVERLAY_MAX_HEIGHT_DP).roundToInt()

fun companionViewLabel(window: Boolean): String = tk(if (window) "WINDOW" else "SIDE PANEL")

fun foldModeLabel(mode: FoldMode): String = tk(mode.label)

/**
 * Builds the fold-layout settings row. The caller's pick receives a title, the option labels, the
 * current label and a callback. If two modes share a label the first wins, and a label matching
 * none leaves set uncalled.
 */
internal fun foldLayoutRow(
    mode: FoldMode,
    pick: (String, List<String>, String, (String) -> Unit) -> Unit,
    set: (FoldMode) -> Unit,
): SettingRow {
    // The order of FoldMode.entries is the order shown in the picker.
    val modes = FoldMode.entries
    val current = foldModeLabel(mode)
    return SettingRow(
        label = tk("FOLD LAYOUT"),
        value = current,
        badge = NewFeatures.badge("fold_layout"),
        subtitle = "The game on one side of the fold",
        onClick = {
            pick(tk("FOLD LAYOUT"), modes.map { foldModeLabel(it) }, current) { label ->
                // The picker answers with a label; map it back to its mode.
                modes.firstOrNull { foldModeLabel(it) == label }?.let(set)
            }
        },
    )
}

/**
 * Each click flips the flag directly; unlike the fold row, no picker opens.
 */
internal fun tabletopControlsRow(bottom: Boolean, set: (Boolean) -> Unit): SettingRow {
    return SettingRow(
        label = tk("TABLETOP CONTROLS"),
        value = tk(if (bottom) "BOTTOM SIDES" else "ON GAME"),
        badge = NewFeatures.badge("tabletop_controls"),
        subtitle = "The touch controls with the fold across",
        onClick = { set(!bottom) },
    )
}

/**
 * Hosts content inline when overlay is false, or as a centred window over a scrim when it is true;
 * fullScreen makes that window fill the host without a frame.
 */
@Composable
fun SidePanelHost(
    overlay: Boolean,
    onClose: () -> Unit,
    keys: CompanionKeys? = null,
    compact: Boolean = false,
    onMenuKey: ((MenuKey, Boolean, settleIt: () -> Unit) -> Boolean)? = null,
    fullScreen: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Window bounds in px (left, top, right, bottom), written by the layout below; a tap on
    // the scrim outside them closes the window.
    val bounds = remember { IntArray(4) }

    // FocusStarts and OverlayStack live once per host and are provided to the content only in
    // overlay mode.
    val focusStarts = remember { FocusStarts() }
    val overlayStack = remember { OverlayStack() }
    // Whether focus is inside the window; until it is, keys first focus the newest start.
    val panelTouched = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    if (keys != null) {
        // The handler is rebuilt when onMenuKey, focusStarts or focusManager change. panelTouched
        // is read through its State at call time, so it needs no key.
        val handleKeys = remember(onMenuKey, focusStarts, focusManager) {
            { key: MenuKey, isDown: Boolean ->
                val slot = onMenuKey
                if (slot != null) {
                    // A caller's onMenuKey takes over key handling. It gets a settle callback it
                    // can call to pull focus into the window first, and its Boolean result is
                    // returned as is.
                    slot(key, isDown) { if (!panelTouched.value) focusStarts.focusNewest() }
                } else {
                    // Default path: focus the newest start before moving, so the first arrow press
                    // starts from inside the window.
                    if (!panelTouched.value) focusStarts.focusNewest()
                    when (key) {
                        MenuKey.UP -> focusManager.moveFocus(FocusDirection.Up)
                        MenuKey.DOWN -> focusManager.moveFocus(FocusDirection.Down)
                        MenuKey.LEFT -> focusManager.moveFocus(FocusDirection.Left)
                        MenuKey.RIGHT -> focusManager.moveFocus(FocusDirection.Right)
                        // On key down A reports handled without acting; on key up it activates the
                        // focused item and returns what activateFocused returns.
                        MenuKey.A -> isDown || focusStarts.activateFocused()
                        else -> false
                    }
                }
            }
        }
        keys.Handler(overlay, handleKeys)
    }

    val holderModifier = Modifier.fillMaxSize().then(
        if (overlay) {
            // The scrim catches taps across the whole host. It compares each tap with the bounds
            // written during the last layout.
            Modifier.background(WINDOW_SCRIM).pointerInput(onClose) {
                detectTapGestures { tap ->
                    val inside =
                        tap.x >= bounds[0] &&
                            tap.y >= bounds[1] &&
                            tap.x <= bounds[2] &&
                            tap.y <= bounds[3]
                    // Edges count as inside, because the tests use >= and <=.
                    if (!inside) onClose()
                }
            }
        } else {
            Modifier
        },
    )
    // This pass predicts the window size only to decide the close button's place and the content
    // density; the Layout below recomputes the size from its own constraints.
    BoxWithConstraints(modifier = holderModifier) {
        val dm = LocalDensity.current
        val (ws, wh) = if (fullScreen) {
            constraints.maxWidth to constraints.maxHeight
        } else {
            companionWindowSize(constraints.maxWidth, constraints.maxHeight, dm.density)
        }
        // The content's density comes from the window's size, not the screen's, so the side panel
        // content fills the window.
        val dd = sidePanelDensity(ws, wh)
        val asDensity = Density(dd, dm.fontScale)
        // Whether the close button fits in the margin beside the window.
        val button = (24 * gbaPixelPx(asDensity)).roundToInt()
        val beyond = constraints.maxWidth - ws
        val fits = beyond / 2 >= button + button / 2

        // One TopBarClose per onClose; its takers count shows whether a bar inside is showing the
        // button.
        val close = remember(onClose) { TopBarClose(onClose) }

        // The measure block relies on child order: the frame comes first, then any close button.
        Layout(
            content = {
                CompositionLocalProvider(
                    LocalDensity provides if (overlay) asDensity else dm,
                    LocalOverlayStack provides if (overlay) overlayStack else null,
                    LocalFocusStarts provides if (overlay) focusStarts else null,
                    LocalCompanionWindow provides overlay,
                    // Without room beside the window, a top bar inside may take the close button.
                    LocalTopBarClose provides if (overlay && (fullScreen || !fits)) close else null,
                ) {
                    // panelTouched tracks whether focus is anywhere inside the frame, which the
                    // key handler checks.
                    WindowFrame(
                        framed = overlay && !fullScreen,
                        modifier = Modifier.onFocusChanged { panelTouched.value = it.hasFocus },
                    ) {
                        SidePanelCompanion(compact = compact, content = content)
                    }

                    // A free close button, unless a top bar has taken it.
                    if (overlay && (fits && !fullScreen || close.takers == 0)) {
                        // Shown beside a framed window that has room, or whenever no
                        // WithTopBarClose holds it. When the window fits, no bar is offered the
                        // close action, so takers stays 0.
                        WindowCloseButton(onClose, alpha = if (fullScreen) FULL_SCREEN_CLOSE_ALPHA else 1f)
                    }
                }
            },
        ) { measurables, outer ->
            val (w, h) = if (overlay && !fullScreen) {
                // Uses the same inputs as the first pass, so both passes agree on the window's
                // size.
                companionWindowSize(outer.maxWidth, outer.maxHeight, density)
            } else {
                outer.maxWidth to outer.maxHeight
            }
            // Centres the window; in full screen or inline mode left and top are both 0.
            val left = (outer.maxWidth - w) / 2
            val top = (outer.maxHeight - h) / 2
            // Bounds are rewritten on every measure, so taps are always tested against the latest
            // window.
            bounds[0] = left
            bounds[1] = top
            bounds[2] = left + w
            bounds[3] = top + h
            // The frame is measured at exactly the window size.
            val frame = measurables.first().measure(Constraints.fixed(w, h))
            // Extra children may take any size up to the host's own size.
            val extras = measurables.drop(1).map {
                it.measure(Constraints(maxWidth = outer.maxWidth, maxHeight = outer.maxHeight))
            }
            layout(outer.maxWidth, outer.maxHeight) {
                frame.place(left, top)
                // The close button sits beside the window's top edge if there is room, else inside it.
                extras.forEach { extra ->
                    val x = if (left >= extra.width) left + w else left + w - extra.width
                    // Only the left margin is tested, since the window is centred. With left 535
                    // and a 60 px button, the button goes at x = left + w.
                    extra.place(x, top)
                }
            }
        }
    }
}

/**
 * Puts [bar] in a row with the window's close button when the window hands it one;
 * otherwise shows [bar] alone.
 */
@Composable
fun WithTopBarClose(bar: @Composable (Modifier) -> Unit) {
    // When no close action is offered, the bar is shown alone and gets no weight.
    val close = LocalTopBarClose.current
    if (close == null) {
        bar(Modifier)
        return
    }
    // While composed, this counts as a taker, so SidePanelHost drops its own button; leaving
    // composition lowers the count again.
    DisposableEffect(close) {
        close.takers += 1
        onDispose { close.takers -= 1 }
    }
    val u = rememberGbaTextMetrics().u
    // IntrinsicSize.Min makes the row as tall as the bar, so the button's fillMaxHeight with
    // aspectRatio(1f) makes a square of the bar's height.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // Nested bars do not take the button again.
        CompositionLocalProvider(LocalTopBarClose provides null) {
            bar(Modifier.weight(1f))
        }
        // Three units of gap separate the bar from the button.
        Spacer(Modifier.width(u * 3))
        WindowCloseButton(
            close.onClose,
            modifier = Modifier.fillMaxHeight().aspectRatio(1f),
            shadow = false,
        )
    }
}

/**
 * Draws the window's pixel frame around the content only when framed; otherwise the given modifier
 * passes through unchanged.
 */
@Composable
private fun WindowFrame(framed: Boolean, modifier: Modifier, content: @Composable () -> Unit) {
    val u = rememberGbaTextMetrics().u
    val frameModifier = if (framed) {
        // drawBehind comes before clip in the chain, so the shadow, shifted 3 units down, is not
        // cut by the rounded clip.
        val shadowed = (
            modifier.drawBehind {
                drawPixelRoundRect(
                    color = Color.Black.copy(alpha = 0.35f),
                    topLeft = Offset(0f, 3 * u.toPx()),
                    size = size,
                    radius = 4 * u.toPx(),
                    pixel = u.toPx(),
                )
            }
        ).clip(PixelRoundedShape(4 * u))
        // In light mode the window is composited offscreen as one layer.
        val shade = if (LightCompanion.on) {
            Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        } else {
            Modifier
        }
        // The frame is drawn over the content.
        shadowed.then(shade).drawWithContent {
            drawContent()
            // The frame layers are converted from units to px and use the same 4-unit radius as
            // the clip.
            drawLayeredFrame(
                layers = inPx(OptionColors.titleLayers, u.toPx()),
                radius = 4 * u.toPx(),
            )
        }
    } else {
        modifier
    }
    Box(
        modifier = frameModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * The window's close button. Without a [modifier] it takes its fixed pixel size.
 */
@Composable
fun WindowCloseButton(
    onClose: () -> Unit,
    alpha: Float = 1f,
    contentDescription: String = tr("Close the companion"),
    modifier: Modifier? = null,
    shadow: Boolean = true,
) {
    // Without a modifier the button is 24 units square, the same count SidePanelHost uses in its
    // fit test.
    val m = rememberGbaTextMetrics()
    val u = m.u
    // Kept across recompositions; with indication null, presses show no ripple.
    val press = remember { MutableInteractionSource() }
    Box(
        modifier = (modifier ?: (24 * u).let { side -> Modifier.size(side, side) })
            .alpha(alpha)
            .drawBehind {
                // The shadow is offset 2 units down; the top-bar variant passes shadow false.
                if (shadow) {
                    drawPixelRoundRect(
                        color = Color.Black.copy(alpha = 0.25f),
                        topLeft = Offset(0f, 2 * u.toPx()),
                        size = size,
                        radius = 3 * u.toPx(),
                        pixel = u.toPx(),
                    )
                }
                drawLayeredBox(
                    layers = inPx(OptionColors.titleLayers, u.toPx()),
                    fill = OptionColors.titleFill,
                    3 * u.toPx(),
                )
            }
            .semantics { this.contentDescription = contentDescription }
            // The button stays out of D-pad focus.
            .focusProperties { canFocus = false }
            .soundClickable(interactionSource = press, indication = null, onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        ShadowedPixelIcon(
            bitmap = PixelIcons.panelClose,
            color = OptionColors.label,
            shadowColor = OptionColors.labelShadow,
            m = m,
        )
    }
}

/**
 * The icon and description follow locked, and the tab shows its active colours only while locked.
 */
@Composable
fun SidePanelHandle(locked: Boolean, onToggle: () -> Unit) {
    SidePanelTab(
        if (locked) PixelIcons.lockClosed else PixelIcons.lockOpen,
        locked,
        tr(if (locked) "Unlock the companion" else "Lock the companion beside the game"),
        onToggle,
    )
}

@Composable
fun SidePanelOpenTab(onOpen: () -> Unit) {
    SidePanelTab(PixelIcons.panelOpen, false, tr("Open the companion"), onOpen)
}

@Composable
fun SidePanelCloseTab(onClose: () -> Unit) {
    SidePanelTab(PixelIcons.panelClose, false, tr("Close the companion"), onClose)
}

/**
 * A smaller 24-cell tab whose description names the screen a tap switches to.
 */
@Composable
fun DsScreenSwitchTab(showingCompanion: Boolean, onClick: () -> Unit) {
    if (showingCompanion) {
        SidePanelTab(PixelIcons.panelClose, false, tr("GAME SCREEN"), onClick, 24)
    } else {
        SidePanelTab(PixelIcons.panelOpen, false, tr("COMPANION"), onClick, 24)
    }
}

/** A square tab of [cells] pixel units showing [icon]; [active] draws it in the value colours. */
@Composable
private fun SidePanelTab(
    icon: List<String>,
    active: Boolean,
    description: String,
    onClick: () -> Unit,
    cells: Int = 32,
) {
    val m = rememberGbaTextMetrics()
    val u = m.u
    val press = remember { MutableInteractionSource() }
    Box(
        modifier = (cells * u).let { side -> Modifier.size(side, side) }
            .drawBehind {
                drawLayeredBox(
                    inPx(OptionColors.titleLayers, u.toPx()),
                    OptionColors.titleFill,
                    3 * u.toPx(),
                )
            }
            .semantics { contentDescription = description }
            .soundClickable(interactionSource = press, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only the icon colours differ between active and inactive tabs.
        if (active) {
            ShadowedPixelIcon(
                bitmap = icon,
                color = OptionColors.value,
                shadowColor = OptionColors.valueShadow,
                m = m,
            )
        } else {
            ShadowedPixelIcon(
                bitmap = icon,
                color = OptionColors.label,
                shadowColor = OptionColors.labelShadow,
                m = m,
            )
        }
    }
}
