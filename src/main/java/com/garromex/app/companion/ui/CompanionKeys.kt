package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Routes menu keys to Compose screens.
 *
 * Each screen registers a [Handler] of its own; [key] offers the press to the most recently
 * mounted enabled handler first, then the one beneath it.
 */
class CompanionKeys {
    private class Entry(var enabled: Boolean, var onKey: (MenuKey, Boolean) -> Boolean)
    /**
     * The newest registration sits last; key() walks backwards and stops at the first handler
     * returning true.
     */
    private val entries = mutableListOf<Entry>()

    /** Returns true if some handler consumed the key. */
    fun key(key: MenuKey, repeat: Boolean = false): Boolean =
        entries.asReversed().any { it.enabled && it.onKey(key, repeat) }

    /** Register [onKey] while bound (call under composition); lower entries are shadowed, not dead. */
    @Composable
    fun Handler(enabled: Boolean, onKey: (MenuKey, Boolean) -> Boolean) {
        // Reading the latest handler through updated state keeps it fresh without re-registering.
        val currentOnKey by rememberUpdatedState(onKey)
        val entry = remember { Entry(enabled) { k, repeat -> currentOnKey(k, repeat) } }
        // Enabled is written only after a composition commits, so a discarded composition never
        // toggles it; a disabled entry keeps its stack position.
        SideEffect { entry.enabled = enabled }
        DisposableEffect(entry) {
            entries.add(entry)
            // Entry has no equals override, so removal is by identity and drops exactly this
            // mount.
            onDispose { entries.remove(entry) }
        }
    }

    // --- axis input ------------------------------------------------------------------------

    private class StickEntry(var enabled: Boolean, var onStick: (Float, Float) -> Boolean)
    private val sticks = mutableListOf<StickEntry>()

    /** Returns true if some handler consumed the stick state. */
    fun stick(x: Float, y: Float): Boolean =
        sticks.asReversed().any { it.enabled && it.onStick(x, y) }

    /**
     * Same stacking as Handler, but a separate list, so key and stick handlers never shadow each
     * other.
     */
    @Composable
    internal fun StickHandler(enabled: Boolean, onStick: (Float, Float) -> Boolean) {
        val currentOnStick by rememberUpdatedState(onStick)
        val entry = remember { StickEntry(enabled) { x, y -> currentOnStick(x, y) } }
        SideEffect { entry.enabled = enabled }
        DisposableEffect(entry) {
            sticks.add(entry)
            onDispose { sticks.remove(entry) }
        }
    }
}

/**
 * Key handlers for the Companion menus; null when a screen is rendered outside the companion.
 */
val LocalCompanionKeys = staticCompositionLocalOf<CompanionKeys?> { null }

/**
 * The screen-entry focus anchors for the Companion menus; null when none are provided.
 */
val LocalFocusStarts = staticCompositionLocalOf<FocusStarts?> { null }

/**
 * Mark this node as one to take focus when its menu opens, while [on]. No-op when no
 * [LocalFocusStarts] is provided.
 */
fun Modifier.focusStart(on: Boolean): Modifier = composed {
    val entry = LocalFocusStarts.current ?: return@composed this
    val requester = remember { FocusRequester() }
    // When on turns false, the effect leaves composition and onDispose removes this node's entry.
    if (on) DisposableEffect(requester) {
        // A new lambda is made for each registration, and remove matches it by identity, so only
        // this node's entry is dropped.
        val focusable: FocusEntry = { requester }
        entry.entries.add(focusable)
        onDispose { entry.entries.remove(focusable) }
    }
    // The requester is attached whether or not on is set.
    focusRequester(requester)
}

@Composable
fun CompanionStickHandler(enabled: Boolean = true, onStick: (dx: Float, dy: Float) -> Boolean) {
    // Does nothing when no LocalCompanionKeys is provided.
    LocalCompanionKeys.current?.StickHandler(enabled, onStick)
}

/**
 * Register the menu's key handler while [enabled]. No-op when no [LocalCompanionKeys] is
 * provided.
 */
@Composable
fun CompanionKeyHandler(enabled: Boolean = true, onKey: (MenuKey, isRepeat: Boolean) -> Boolean) {
    LocalCompanionKeys.current?.Handler(enabled, onKey)
}

/**
 * Register [click] as a [FocusStarts.Action] that follows this node's focus and [enabled]
 * state. No-op when no [LocalFocusStarts] is provided.
 */
fun Modifier.menuFocusAction(enabled: Boolean, click: () -> Unit): Modifier = composed {
    val starts = LocalFocusStarts.current ?: return@composed this
    // The action always invokes the latest click handler without being re-created.
    val currentAction by rememberUpdatedState(click)
    // A change of starts creates a new Action, and the effect keyed on it moves the registration
    // to the new starts.
    val anchor = remember(starts) { FocusStarts.Action(click = { currentAction() }) }

    // Enabled is written only after a composition is applied.
    SideEffect {
        anchor.enabled = enabled
    }
    DisposableEffect(starts, anchor) {
        starts.actions.add(anchor)
        onDispose { starts.actions.remove(anchor) }
    }
    onFocusChanged { anchor.focused = it.isFocused }
}

/**
 * Give a menu row an active background while it is selected or holds focus, and make the
 * row focusable.
 */
fun Modifier.focusRow(selected: Boolean = false): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    background(if (selected || focused) OptionColors.rowSelected else Color.Transparent)
        .focusable(interactionSource = interaction)
}

/**
 * Make a scrollable area focusable while it can scroll, scroll it by [step] on d-pad
 * up/down, and draw a focus ring in [shape] around it while focused.
 */
fun Modifier.dpadScroll(state: ScrollableState, shape: Shape, step: Dp): Modifier = composed {
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val stepPx = with(LocalDensity.current) { step.toPx() }
    onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // At either scroll end the key is left unconsumed, so other handlers and focus movement
        // still get it.
        val delta = when {
            event.key == Key.DirectionDown && state.canScrollForward -> stepPx
            event.key == Key.DirectionUp && state.canScrollBackward -> -stepPx
            else -> return@onPreviewKeyEvent false
        }
        // The animated scroll runs in this node's scope, so the key is consumed before the scroll
        // finishes.
        scope.launch { state.animateScrollBy(delta) }
        true
    }.drawWithContent {
        // The ring's outline is grown by the stroke width and shifted back by half of it,
        // so it sits around the content; the translation is undone afterwards.
        drawContent()
        if (focused) {
            // With the 4dp stroke at density 2 (8px), the outline spans -4..width+4, and the
            // stroke centred on it covers -8..0 and width..width+8, so the ring lies just outside
            // the content.
            val inset = 4.dp.toPx()
            drawContext.transform.translate(-inset / 2, -inset / 2)
            try {
                drawOutline(
                    outline = shape.createOutline(
                        Size(size.width + inset, size.height + inset),
                        layoutDirection,
                        this,
                    ),
                    color = AppColors.focusRing,
                    style = Stroke(inset),
                )
            } finally {
                // Undoing the shift in finally keeps any later drawing in this scope from being
                // offset, even if drawing the outline throws.
                drawContext.transform.translate(inset / 2, inset / 2)
            }
        }
    }.focusable(
        // Only focusable when there is something to scroll.
        enabled = state.canScrollForward || state.canScrollBackward,
        interactionSource = interaction,
    )
}
