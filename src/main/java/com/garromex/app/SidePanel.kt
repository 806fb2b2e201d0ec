package com.garromex.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import com.garromex.app.companion.ui.CompanionBack
import com.garromex.app.companion.ui.CompanionKeys
import com.garromex.app.companion.ui.LocalClickSound
import com.garromex.app.companion.ui.MenuKey
import com.garromex.app.companion.ui.SidePanelHost
import kotlin.ranges.IntRange

/** The companion side panel shown next to or over the game: a [ComposeView]
 * whose frame is drawn by [SidePanelHost] around the companion content. The
 * view is attached to the game screen only while the companion is enabled. */
internal class SidePanel(
    private val root: GameScreenView,
    private val prefs: Prefs,
    private val back: CompanionBack,
    private val keys: CompanionKeys,
    /** Plays the menu's click sound. */
    private val clickSound: () -> Unit,
    /** Called when the panel enters or leaves window mode, after its focus
     * has been moved accordingly. */
    private val onWindow: (floating: Boolean) -> Unit,
    /** The content shown inside the panel. */
    companion: @Composable () -> Unit,
) {
    private val panel: ComposeView =
        CompanionColors.track(ComposeView(root.context)).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val side = state.side
                CompositionLocalProvider(LocalClickSound provides clickSound) {
                    SidePanelHost(
                        overlay = canWindow,
                        onClose = state::hide,
                        keys = keys,
                        onMenuKey = remember(this) {
                            { key: MenuKey, repeated: Boolean, onDone: () -> Unit ->
                                sendFocusKey(this, key, repeated, onDone)
                            }
                        },
                        fullScreen = side.fullScreen,
                        content = companion,
                    )
                }
            }
        }

    /** Window mode only counts on screens at least 2.5 inches on their shorter side. */
    val canWindow: Boolean
        get() {
            val density = root.resources.displayMetrics
            val widthIn = root.width / density.xdpi
            val heightIn = root.height / density.ydpi
            // For example, a 1080×2400 view at 400 dpi is 2.7 × 6 inches, and 2.7 ≥ 2.5 allows
            // a window. A docked panel never gets canWindow.
            return state.side.isWindow && kotlin.math.min(widthIn, heightIn) >= 2.5f
        }

    // In window mode the panel takes input focus so pad keys reach it;
    // otherwise it drops its focus so they reach the game again.
    init {
        root.onWindow = { floating ->
            if (floating) panel.requestFocusFromTouch() else panel.findFocus()?.clearFocus()
            onWindow(floating)
        }
    }

    val closed: State<Boolean> = derivedStateOf { state.side.closed }

    /**
     * A getter with no backing field, so every use reads root.panels afresh and the initialisers
     * above can use it safely.
     */
    private val state get() = root.panels

    /** Enabling attaches the panel view to the game screen; disabling disposes
     * its composition and detaches it. */
    var enabled: Boolean
        get() = state.side.enabled
        set(value) {
            // Setting the current value does nothing, so the composition is not disposed and the
            // view is not attached a second time.
            if (enabled == value) return
            // The composition is disposed before the side state changes and the view is detached,
            // so nothing keeps composing a view that is leaving the screen.
            if (!value) panel.disposeComposition()
            val side =
                state.side.withEnabled(
                    value,
                    prefs.companionWindow,
                    prefs.sidePanelDocked,
                )
            state.setSide(side)
            root.sideCompanion(
                if (value) {
                    { AndroidView(remember(this) { { panel } }, modifier = Modifier.fillMaxSize()) }
                } else {
                    null
                },
            )
        }

    val windowMode get() = state.side.isWindow
    val windowOpen get() = state.side.windowOpen

    /** Whether the panel is shown over the game. */
    val overGame get() = state.side.overGame

    /** The book range shown in the panel, if any. */
    var book: IntRange?
        get() = state.side.book
        set(value) {
            state.setSide(state.side.withBook(value))
        }

    val openTabShown get() = state.openTabShown
    fun setOpenTabShown(shown: Boolean) { state.openTabShown = shown }

    val tabInHud get() = state.tabInHud
    fun setTabInHud(active: Boolean) { state.tabInHud = active }

    val tabRaised get() = state.tabRaised
    fun setTabRaised(raised: Boolean) { state.tabRaised = raised }

    /** Applies the full-screen preference to the panel. */
    fun setFullScreen(on: Boolean) {
        state.setSide(state.side.withFullScreen(on))
    }

    /** Switches the panel between docked and window mode. */
    fun setWindow(on: Boolean) {
        state.setSide(state.side.copy(window = on))
    }

    /** Android Back: while a book is shown, steps back; a closed panel is
     * shown again; otherwise steps back and, at the top level, hides a window
     * or an undocked panel. Returns false when the companion is disabled. */
    fun onBack(): Boolean {
        // With the companion disabled, the Back press is left unhandled.
        if (!enabled) return false
        if (state.side.book != null) {
            back.back()
        } else if (!state.side.open) {
            state.show()
        } else if (!back.back() && (state.side.isWindow || !state.side.isDocked)) {
            state.hide()
        }
        // Every branch counts as handled, including the book branch whatever back.back() returns.
        return true
    }

    /** Routes a pad [key] into the open panel window: B acts as Back, Start
     * hides the window and other keys go to [keys]. Autorepeats of B and Start
     * are ignored. */
    fun menuKey(key: MenuKey, repeat: Boolean = false) {
        if (!windowOpen) return
        when (key) {
            // Holding B steps back once instead of repeating on every autorepeat.
            MenuKey.B -> if (!repeat) onBack()
            MenuKey.START -> if (!repeat) state.hide()
            else -> keys.key(key, repeat)
        }
    }

    /** Feeds the analog stick into the menu. False while the panel window
     * isn't open, so the stick keeps driving the game. */
    fun menuStick(x: Float, y: Float): Boolean {
        // Returning false leaves the stick with the game whenever the window is closed.
        if (!windowOpen) return false
        return keys.stick(x, y)
    }

    /** Hides the panel window if it's open. */
    fun closeWindow() {
        if (windowOpen) state.hide()
    }

    /** Shows the panel. */
    fun openPanel() {
        state.show()
    }

    /** Hides the panel when it's open, shows it otherwise. */
    fun togglePanel() {
        if (state.side.open) {
            state.hide()
        } else {
            state.show()
        }
    }
}
