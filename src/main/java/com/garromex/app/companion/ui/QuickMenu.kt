package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.FieldHudLook
import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The in-game quick menu, drawn from [state] while it is open: the [shown] actions that
 * [actions] offers now, a two-row confirmation for the actions that ask first, and the repel
 * kinds to pick from. A tap outside the window closes it; the taps and keys go through [state].
 * The window is see-through in the HUD's glass and window [look]s.
 */
@Composable
internal fun QuickMenu(
    state: QuickMenuState,
    view: SnapshotView,
    actions: QuickActions,
    shown: Set<QuickAction>,
    look: FieldHudLook,
) {
    // The items follow what is shown and offered now; a cursor past the end goes back to the top.
    state.items = QuickAction.entries.filter { it in shown && actions.offered(it) }
    state.clamp()
    if (!state.open) return
    val m = rememberGbaTextMetrics()
    val fill = optionLook.listFill.let { if (look == FieldHudLook.GAME) it else it.copy(alpha = 0.8f) }
    Box(
        Modifier.fillMaxSize().background(Color(0x66000000)).pointerInput(state) { detectTapToClose(state) },
        contentAlignment = Alignment.Center,
    ) {
        OptionListWindow(m, Modifier.widthIn(max = 360.dp).pointerInput(Unit) { detectTapNoop() }, fill = fill) {
            Column(Modifier.padding(m.u * 4), verticalArrangement = Arrangement.spacedBy(m.u * 2)) {
                val confirm = state.confirm
                val repels = state.repels
                when {
                    confirm != null -> {
                        GbaText(tr("{0}?", confirm.label), OptionColors.value, OptionColors.valueShadow, m)
                        listOf(tk("YES"), tk("NO")).forEachIndexed { i, label ->
                            OptionButton(label, m, { state.tapPick(i) }, Modifier.fillMaxWidth(), value = i == state.pickIndex)
                        }
                    }
                    repels != null -> repels.forEachIndexed { i, id ->
                        val name = view.items.firstOrNull { it.itemId == id }?.name ?: "#$id"
                        OptionButton(name, m, { state.tapPick(i) }, Modifier.fillMaxWidth(), value = i == state.pickIndex)
                    }
                    state.items.isEmpty() -> GbaText(tr("Nothing to do here right now."), OptionColors.muted, OptionColors.mutedShadow, m, maxLines = 3)
                    else -> state.items.forEachIndexed { i, action ->
                        OptionButton(
                            action.label, m, { state.tap(i) }, Modifier.fillMaxWidth(),
                            value = i == state.index, active = state.blocked(action) == null,
                        )
                    }
                }
            }
        }
    }
}
