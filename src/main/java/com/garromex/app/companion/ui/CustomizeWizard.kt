package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.Prefs
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.DEFAULT_COMPANION_TABS
import com.garromex.app.companion.HomeTab
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFont
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.LookImportError
import com.garromex.app.companion.ui.theme.LookSlot
import com.garromex.app.companion.ui.theme.ThemeFiles
import com.garromex.app.companion.ui.theme.ThemeSpec

/**
 * The customize pager.
 *
 * Each step reads and writes the live [Prefs] directly, so a change shows
 * at once. It takes a [LookSnapshot] at [start] and exposes [changes], so
 * the net difference can be shown and undone.
 */
class CustomizeWizard(
    val steps: List<WizardStep> = WizardStep.entries,
    val prefs: Prefs? = null,
    /** Whether the wizard was opened from inside a game. */
    val inGame: Boolean = false,
) {
    /** Hook for adding a custom picture, set by the screen after construction. */
    var addPicture: ((Boolean) -> Unit)? = null

    /** What was on screen when this page opened, the base of [changes]. */
    val start: LookSnapshot = LookSnapshot.take(prefs)

    /**
     * A counter that ticks whenever a setting is written through [changed].
     * Readers read this, so they repaint the moment a choice changes.
     */
    var rev: Int by mutableIntStateOf(0)
        private set

    /**
     * Every setter calls this after writing. A write made straight to prefs elsewhere stays
     * invisible to readers until the next tick.
     */
    fun changed() {
        rev++
    }

    // --- button region: choose one ---------------------------------------

    /** The battle look. */
    var battleStyle: BattleStyle
        get() {
            // Prefs are not Compose state, so reading rev here makes any reader recompose whenever
            // a setter calls changed().
            @Suppress("UNUSED_EXPRESSION") rev
            return prefs?.let { BattleStyle.of(it.battleStyle) } ?: BattleStyle.GEN4
        }
        set(v) {
            // With no prefs the write is dropped but changed() still ticks, and the getter keeps
            // returning GEN4.
            prefs?.battleStyle = v.id
            changed()
        }

    /** The Library's layout. */
    var libraryLayout: LibraryLayout
        get() {
            @Suppress("UNUSED_EXPRESSION") rev
            return prefs?.let { LibraryLayout.of(it.libraryViewMode) } ?: LibraryLayout.LIST
        }
        set(v) {
            // The layout is stored by ordinal, so reordering LibraryLayout entries changes what
            // saved values mean.
            prefs?.libraryViewMode = v.ordinal
            changed()
        }

    // --- toggle region: enabled bits --------------------------------------

    /** The companion's tabs, or the defaults when none are stored. */
    var companionTabs: List<String>
        get() {
            @Suppress("UNUSED_EXPRESSION") rev
            return prefs?.companionTabs ?: DEFAULT_COMPANION_TABS
        }
        set(v) {
            prefs?.companionTabs = v
            changed()
        }

    /** The home cards, or the defaults when none are stored. */
    var homeCards: List<String>
        get() {
            @Suppress("UNUSED_EXPRESSION") rev
            return prefs?.homeCards ?: HomeTab.DEFAULT_CARDS
        }
        set(v) {
            prefs?.homeCards = v
            changed()
        }

    /** The home shortcuts, resolved to places, or the defaults when none are stored. */
    var homeShortcuts: List<String>
        get() {
            @Suppress("UNUSED_EXPRESSION") rev
            // Only the read resolves through places. The setter stores the list as given, so a
            // read can differ from what was written.
            return HomeTab.places(prefs?.homeShortcuts ?: HomeTab.DEFAULT_SHORTCUTS)
        }
        set(v) {
            prefs?.homeShortcuts = v
            changed()
        }

    /** Whether a theme can be saved: needs prefs and a themes directory. */
    val canSaveTheme: Boolean
        get() = prefs != null && CustomLook.themesDir != null

    /**
     * Save what is on screen as a theme, carrying the imported font along
     * if it is the selected font.
     */
    @Throws(LookImportError::class)
    fun saveAsTheme(): ThemeSpec {
        val spec = ThemeFiles.create(AppColors.chosen)
        // The font travels with the theme only while the custom font is the selected one.
        AppFonts.custom
            ?.takeIf { AppFonts.setting == AppFont.CUSTOM }
            ?.let { ThemeFiles.setFont(spec.id, it) }
        // Keep the background pictures with the theme.
        if (CustomLook.appBackground == LookBackground.PICTURE) {
            ThemeFiles.copyOwnPicture(spec.id, LookSlot.APP)
        }
        if (CustomLook.companionBackground == LookBackground.PICTURE) {
            ThemeFiles.copyOwnPicture(spec.id, LookSlot.COMPANION)
        }
        return spec
    }

    // --- walking and the held button --------------------------------------

    /** Current page. */
    var index: Int by mutableIntStateOf(0)
        private set

    /** Ticks on every page move, pick and undo. */
    var pulse: Int by mutableIntStateOf(0)
        private set

    /** Whether the current page is showing its fields as they were at the start. */
    var before by mutableStateOf(false)
        private set

    /** The user's state, kept while [before] is showing. */
    private var held: LookSnapshot? = null

    val step: WizardStep get() = steps[index]
    val first: Boolean get() = index == 0
    val last: Boolean get() = index == steps.lastIndex

    /** Whether the full preview is shown. */
    var fullPreview by mutableStateOf(false)

    /** Apply a choice on the current page. */
    fun pick(choice: WizardChoice) {
        // Settle first, or a pick made during the before view would be overwritten when held is
        // restored.
        endBefore()
        choice.onSelect()
        pulse++
    }

    fun next() {
        endBefore()
        // On the last page next() does nothing: there is no wrap and no pulse.
        if (!last) {
            index++
            pulse++
        }
    }

    fun back() {
        endBefore()
        if (!first) {
            index--
            pulse++
        }
    }

    /** Jump to a page by index, clamped to the valid range. */
    fun goTo(i: Int) {
        endBefore()
        // steps must hold at least one page. With none, lastIndex is -1 and coerceIn throws. With
        // five steps, goTo(7) lands on 4.
        index = i.coerceIn(0, steps.lastIndex)
        pulse++
    }

    /**
     * Flip between the page as the user left it and the page as it came
     * in. Pressing it again, or leaving the page, puts the user's choices
     * back.
     */
    fun toggleBefore() {
        if (before) return endBefore()
        if (step.fields.isEmpty()) return // plain pages have nothing to undo
        // Order matters: take the snapshot before restoring start, or held would capture the start
        // values and the user's choices would be lost.
        held = LookSnapshot.take(prefs) // keep what the user left
        start.restore(step.fields, prefs) // put back what this page arrived with
        changed()
        before = true
    }

    private fun endBefore() {
        if (!before) return
        // step is still the page that was toggled, since every page move calls endBefore before
        // index changes.
        held?.restore(step.fields, prefs) // put the user's page state back
        held = null
        changed()
        before = false
    }

    /** What changed since the wizard opened, read off the current prefs. */
    fun changes(): List<LookChange> {
        // Read so that the list is recomputed after each setting write.
        @Suppress("UNUSED_EXPRESSION") rev
        return start.changes(LookSnapshot.take(prefs))
    }

    /** Put everything back the way it was found. */
    fun undoAll() {
        endBefore()
        // All fields, not just the current page's.
        start.restore(prefs = prefs)
        changed()
        pulse++
    }

    /** Keep the page. Keeping never needs a restore, only a settle. */
    fun keep() {
        endBefore()
    }
}
