package com.garromex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.CompanionBack
import com.garromex.app.companion.ui.CompanionKeys
import com.garromex.app.companion.ui.CompanionScreen
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.SidePanelHost
import com.garromex.app.companion.ui.SidePanelOpenTab
import com.garromex.app.companion.ui.MenuKey
import com.garromex.app.companion.ui.rememberGbaTextMetrics

/**
 * Full-window companion overlay drawn over the game.
 *
 * While [panelOpen] is false only the side open tab is shown (if [showOpenTab]); otherwise the
 * companion dashboard is hosted in a side panel together with a CLOSE GAME button.
 */
@Composable
internal fun PcCompanionWindow(
    panelOpen: Boolean,
    snapshot: SnapshotView,
    back: CompanionBack,
    keys: CompanionKeys,
    input: BattleInput?,
    /** Settings passed on to the dashboard; null by default. */
    settings: CompanionSettings? = null,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onCloseGame: () -> Unit,
    onKey: ((MenuKey, held: Boolean, vibrate: () -> Unit) -> Boolean)? = null,
    /** A large screen: the window; otherwise [SidePanelHost] fills the screen. */
    pinned: Boolean = false,
    /** Whether the side open tab is shown while the panel is closed. */
    showOpenTab: Boolean = true,
) {
    // When closed, only the tab is composed, so anything the dashboard remembers inside
    // composition is dropped and rebuilt on reopen.
    if (!panelOpen) {
        // With showOpenTab false, nothing is drawn while closed.
        if (showOpenTab) Box(Modifier.fillMaxSize()) {
            // CenterEnd puts the tab at mid-height on the end edge, which is the right side in
            // left-to-right layouts.
            Box(Modifier.align(Alignment.CenterEnd)) { SidePanelOpenTab(onOpen) }
        }
        return
    }
    Box(Modifier.fillMaxSize()) {
        // The panel is open here because the closed case returned above. Closing goes through
        // onClose, and the caller must set panelOpen to false.
        SidePanelHost(overlay = true, onClose = onClose, keys = keys, onMenuKey = onKey, fullScreen = !pinned) {
            // The same keys go to both the host and the dashboard.
            CompanionScreen(
                snapshot = snapshot,
                settings = settings,
                battleInput = input,
                back = back,
                keys = keys,
            )
        }
        // CLOSE GAME sits at the top-left, inset 12dp.
        OptionButton(
            label = tr("CLOSE GAME"),
            metrics = rememberGbaTextMetrics(),
            onClick = onCloseGame,
            modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
        )
    }
}
