/*
 * Supplies the settings seen by the customise wizard's live preview. Layout choices come from the
 * wizard and every other preference goes through a delegated store. The delegate is built once for
 * each PreviewSettings, so each instance keeps its own separate store.
 */
package com.garromex.app.companion.ui

import com.garromex.app.GbaControls
import com.garromex.app.Hotkeys
import com.garromex.app.Prefs
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.PrefsCompanionSettings
import com.garromex.app.companion.StoredCompanionSettings

/**
 * A [CompanionSettings] for the customise wizard's preview. The layout choices
 * (home cards and shortcuts, companion tabs, battle style) are answered out of
 * the [wizard]; every other stored preference goes to a throw-away in-memory
 * store, so nothing the preview changes is saved.
 */
internal class PreviewSettings(
    private val wizard: CustomizeWizard,
) : CompanionSettings, StoredCompanionSettings by PrefsCompanionSettings(Prefs(MemoryStore())) {
    /**
     * These are getters rather than stored values, so each read picks up the wizard's latest
     * choice without rebuilding this object.
     */
    override var homeCards: List<String> get() = wizard.homeCards; set(value) {}
    override var battleStyle: BattleStyle get() = wizard.battleStyle; set(value) {}
    override var companionTabs: List<String> get() = wizard.companionTabs; set(value) {}
    override var homeShortcuts: List<String> get() = wizard.homeShortcuts; set(value) {}

    // No game is running in the preview.
    override val gameName: String get() = ""
    override val romFileName: String get() = ""

    /**
     * Empty maps mean no button or hotkey shows a binding in the preview.
     */
    override fun gbaControlBindings(): Map<GbaControls.Btn, List<String>> = emptyMap()
    override fun hotkeyBindings(): Map<Hotkeys.Action, List<String>> = emptyMap()

    /**
     * These do nothing because there is no game to close or restart.
     */
    override fun closeGame() {}
    override fun restartGame() {}

    // Key bindings are not stored from the preview.
    override fun setGbaControlBinding(btn: GbaControls.Btn, keyName: String) {}
    /**
     * keyNames and takeFrom are ignored, so no binding is taken from another action either.
     */
    override fun setHotkeyBinding(action: Hotkeys.Action, keyNames: List<String>?, takeFrom: List<Hotkeys.Action>) {}
}
