package com.garromex.app.companion.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garromex.app.GbaControls
import com.garromex.app.Hotkeys
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.GameBindings
import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.SharedSetting
import com.garromex.app.companion.StoredCompanionSettings
import com.garromex.app.companion.gameButtonRequest

/**
 * The companion settings of [stored] whose game buttons and hotkeys are the ones [bindings] keeps
 * (controls.properties and hotkeys.properties, which the game screen loads).
 */
internal fun boundCompanionSettings(stored: StoredCompanionSettings, bindings: GameBindings): CompanionSettings =
    object : CompanionSettings, StoredCompanionSettings by stored {
        override fun gbaControlBindings(): Map<GbaControls.Btn, List<String>> = bindings.gameButtons()
        override fun hotkeyBindings(): Map<Hotkeys.Action, List<String>> = bindings.hotkeys()
        override fun setGbaControlBinding(btn: GbaControls.Btn, keyName: String) { bindings.setGameButton(btn, keyName) }
        override fun clearGbaControlBinding(btn: GbaControls.Btn) { bindings.clearGameButton(btn) }
        override fun setHotkeyBinding(action: Hotkeys.Action, keyNames: List<String>?, takeFrom: List<Hotkeys.Action>) {
            bindings.setHotkey(action, keyNames, takeFrom)
        }
    }

/** The settings pages [CompanionSettingsScreen] shows, with the setting each stands for. */
private val PAGES = listOf(
    Page.BUTTONS to SharedSetting.GAME_BUTTONS,
    Page.HOTKEYS to SharedSetting.HOTKEYS,
    Page.HELP to SharedSetting.HELP,
)

/** Whether [page] is one of [CompanionSettingsScreen]'s. */
internal fun isCompanionSettingsPage(page: Page): Boolean = PAGES.any { it.first == page }

/** The rows that open [CompanionSettingsScreen]'s pages that the host [settings] offers. */
internal fun companionSettingsRows(settings: CompanionSettings, state: SettingsUiState): List<SettingRow> =
    PAGES.filter { it.second in settings.offered }.map { (page, setting) ->
        SettingRow(page.title, ">", opensPage = true, setting = setting) { state.page = page }
    }

/**
 * The settings over [settings], at [state]'s page: HOME's rows ([home], searchable), GAME BUTTONS
 * (a [KeyBindRow] for each button, captured through [capture]), HOTKEYS (a chord for each hotkey
 * action) and HELP (the manual of [docs], its links to [onLink]). BACK returns to HOME; a capture
 * still running when the screen leaves is cancelled.
 */
@Composable
internal fun CompanionSettingsScreen(
    settings: CompanionSettings,
    state: SettingsUiState,
    capture: KeyCapture,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
    docs: DocsSource? = DocsSources.current,
    onLink: ((String) -> Unit)? = null,
    home: List<SettingRow> = companionSettingsRows(settings, state),
) {
    DisposableEffect(capture) { KeyCaptureDisposable(capture) }
    BackHandler(state.page != Page.HOME) { capture.cancel(); state.page = Page.HOME }
    // Bumped by each binding written here, so the rows read the stored bindings again.
    var rev by remember { mutableIntStateOf(0) }
    val changed = { rev += 1 }
    Column(modifier.fillMaxSize()) {
        when (state.page) {
            Page.BUTTONS -> SettingRows(m, Modifier.fillMaxWidth().weight(1f)) {
                rev
                val buttons = settings.gbaControlBindings()
                for (group in GbaControls.Group.entries) {
                    val rows = GbaControls.Btn.entries.filter { it.group == group && !it.dpad }
                    if (rows.isEmpty()) continue
                    GroupTitleLine(group.title, m, group == GbaControls.Group.entries.first())
                    rows.forEachIndexed { i, b ->
                        KeyBindRow(b.title, buttons[b], capture, m, small, enabled = true, divider = i < rows.lastIndex,
                            extraSubLines = b.subtitle) { settings.gameButtonRequest(b, changed) }
                    }
                }
            }
            Page.HOTKEYS -> SettingRows(m, Modifier.fillMaxWidth().weight(1f)) {
                rev
                val keys = settings.hotkeyBindings()
                val actions = Hotkeys.Action.entries
                actions.forEachIndexed { i, action ->
                    val title = action.name.replace('_', ' ')
                    KeyBindRow(title, keys[action], capture, m, small, enabled = true, divider = i < actions.lastIndex) {
                        // The chord moves here from any other action that had it.
                        KeyCapture.Request(title, true, { codes ->
                            settings.setHotkeyBinding(action, codes.map(KeyCapture::keyName), actions - action)
                            changed()
                        }, { settings.setHotkeyBinding(action, null, emptyList()); changed() })
                    }
                }
            }
            Page.HELP -> docs?.let { DocsReader(state.docs, m, it, Modifier.fillMaxWidth().weight(1f), onLink = onLink) }
            else -> {
                var query by remember { mutableStateOf("") }
                AppSettingsHome(home, m, query, { query = it }, Modifier.fillMaxWidth().weight(1f), state.homeScroll)
            }
        }
    }
}

/** A settings page's rows in one scrolled window. */
@Composable
internal fun SettingRows(m: GbaTextMetrics, modifier: Modifier = Modifier, rows: @Composable () -> Unit) {
    OptionListWindow(m, modifier) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) { rows() }
    }
}
