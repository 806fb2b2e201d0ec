package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.SnapshotView

/**
 * The companion's battle controls for [mon] against [opponents] in [battleStyle]: the action keys
 * of [BattleButtons] with the move and party lists they open, for a battle where [mon] leads
 * [party]. [attempts] is the battle's input state the keys answer (2: the action prompt); [shown]
 * slides the keys in.
 */
@Composable
fun BattleControlsScreen(
    mon: MonView,
    input: BattleInput?,
    attempts: Int,
    party: List<MonView>,
    modifier: Modifier,
    shown: Boolean,
    opponents: List<MonView>,
    battleStyle: BattleStyle,
) {
    val snapshot = remember(mon, attempts, party, opponents) {
        SnapshotView(
            connected = true, inBattle = true, party = party, battlePlayer = listOf(mon),
            battleOpponent = opponents, battleInputState = attempts,
        )
    }
    // No picture beside the keys here: the whole box is their room, and they keep inside it.
    BattleButtons(
        snapshot, shown, input, cheats = false, modifier = modifier, pictureRect = Rect.Zero,
        style = battleStyle, allowPictureOverlap = true,
    )
}
