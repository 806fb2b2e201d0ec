package com.garromex.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import com.garromex.app.companion.ui.CompanionBack
import com.garromex.app.companion.ui.LocalCompanionTopInset
import com.garromex.app.companion.ui.SidePanelCompanion

/**
 * The portrait companion panel: a [ComposeView] hosting the shared `SidePanelCompanion`
 * composable, docked into the game screen while [enabled]. Its layout state lives in the game
 * screen's portrait panel state; this class reads and writes it.
 */
internal class PortraitPanel(
    private val root: GameScreenView,
    private val prefs: Prefs,
    private val back: CompanionBack,
    companion: @Composable () -> Unit,
) {
    /**
     * Built once per PortraitPanel; turning enabled off and on again reuses this same view.
     */
    private val panel: ComposeView =
        CompanionColors.track(
            ComposeView(root.context),
        )
            .apply {
                // Tear the composition down when the view tree's lifecycle is destroyed.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
                )
                setContent {
                    // The top inset is read from the game screen, so the shared composable offsets
                    // its content by it.
                    CompositionLocalProvider(
                        LocalCompanionTopInset provides root.portraitInset,
                    ) {
                        SidePanelCompanion(content = companion)
                    }
                }
            }

    private val state get() = root.panels

    private val portrait get() = state.portrait

    // Whether the portrait companion is shown. Turning it off disposes the panel's composition
    // and removes it from the game screen; turning it on docks it and re-reads the layout prefs.
    var enabled: Boolean
        get() = portrait.enabled
        set(on) {
            // Setting the current value again does nothing, so it never disposes or re-reads
            // prefs.
            if (enabled == on) {
                return
            }
            if (!on) {
                // The composition is disposed before the state changes and the view is detached.
                panel.disposeComposition()
            }
            state.setPortrait(
                portrait.copy(
                    enabled = on,
                ),
            )
            // The game viewport is top-aligned only while the companion is docked.
            root.viewport.topAligned = on
            root.portraitCompanion(
                if (on) { { AndroidView({ panel }, modifier = Modifier.fillMaxSize()) } } else { null },
            )
            // Runs after docking so the stored ratio, hidden flag and tabletop placement are
            // applied.
            if (on) {
                refresh()
            }
        }
    val hidden get() = portrait.hidden
    /**
     * DS mode is stored as "cannot hide", so the getter inverts canHide.
     */
    var ds: Boolean
        get() = !portrait.canHide
        set(value) {
            // DS takes its own ratio and can't be hidden
            state.setPortrait(
                portrait.copy(
                    ratio = if (value) prefs.portraitDsRatio else prefs.portraitCompanionRatio,
                    canHide = !value,
                ),
            )
        }

    var expand: Boolean
        get() = portrait.expand
        set(value) {
            // The viewport and the panel state are both updated, keeping them in step.
            root.viewport.expand = value
            state.setPortrait(
                portrait.copy(expand = value),
            )
        }

    var padStrip: Int
        get() = portrait.padStrip
        set(value) {
            state.setPortrait(
                portrait.copy(padStrip = value),
            )
        }
    var hinge: IntRange?
        get() = portrait.hinge
        set(value) {
            // Setting the hinge also re-reads the tabletop controls position from prefs.
            state.setPortrait(
                portrait.copy(hinge = value, controlsBelowHinge = prefs.tabletopControlsBottom),
            )
        }

    /**
     * Tabletop mode needs both the companion on and a known hinge range.
     */
    val tabletop get() = enabled && hinge != null

    fun toggleHidden() {
        state.togglePortrait()
    }

    // Unhide the panel.
    fun reveal() {
        state.setPortrait(portrait.copy(hidden = false), true)
    }

    // Re-read the portrait layout prefs (ratio, hidden, under-game, tabletop controls) into the state.
    fun refresh() {
        // Picks the ratio by DS mode, the same rule the ds setter uses.
        val ratio = if (ds) prefs.portraitDsRatio else prefs.portraitCompanionRatio
        val underGame = prefs.portraitCompanionUnderGame
        state.setPortrait(
            portrait.copy(
                ratio = ratio,
                hidden = prefs.portraitCompanionHidden,
                underGame = underGame,
                controlsBelowHinge = prefs.tabletopControlsBottom,
            ),
        )
    }

    // The companion's bounds, or null while the portrait companion is off or not shown.
    fun companionBounds(): Rect? {
        // Null until frames exist and they contain companion bounds.
        val companion = root.frames?.companion ?: return null
        return if (enabled && root.frames?.companionShown == true) companion else null
    }

    // BACK goes to the companion's back handling (see CompanionBack); returns whether it consumed
    // the gesture.
    fun onBack(): Boolean =
        if (enabled) {
            // While enabled, BACK is always reported as consumed, whatever back() does.
            back.back()
            true
        } else {
            false
        }
}
