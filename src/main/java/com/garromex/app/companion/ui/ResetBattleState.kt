/*
 * Reacts to a battle starting or ending by switching to the BATTLE tab and back, and resets the
 * per-battle panels, foe lists and selection.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun resetBattleState(
    battle: Boolean,
    opensOnButtons: Boolean,
    opensOnSuggestions: Boolean,
    seenFoes: SnapshotStateList<Int>,
    focusSeen: SnapshotStateList<Int>,
    seenInBattle: MutableState<Boolean?>,
    selectedLabel: MutableState<String>,
    preBattleTab: MutableState<String?>,
    battleShowControls: MutableState<Boolean>,
    showSuggestions: MutableState<Boolean>,
    showBattleStats: MutableState<Boolean>,
    selectedFoe: MutableState<Int?>,
) {
    // Runs when the tweak is on and either a battle is active or an earlier call has recorded a
    // state; the first call outside battle, with seenInBattle still null, skips it.
    if ((seenInBattle.value != null || battle) &&
        CompanionTweaks.get(CompanionTweaks.Tweak.JUMP_TO_BATTLE)
    ) {
        if (battle) {
            // Remember the tab to return to once the battle ends.
            if (selectedLabel.value != "BATTLE") {
                preBattleTab.value = selectedLabel.value
            }
            selectedLabel.value = "BATTLE"
        } else {
            // Leaving battle restores the saved tab, or an empty label if none was saved, then
            // forgets it.
            selectedLabel.value = preBattleTab.value ?: ""
            preBattleTab.value = null
        }
        // Controls visibility is set only on entering battle; on leaving, it keeps its last value.
        if (battle) battleShowControls.value = opensOnButtons
        showSuggestions.value = battle && opensOnSuggestions
        showBattleStats.value = false
        seenFoes.clear()
        selectedFoe.value = null
        focusSeen.clear()
    }
    // Recorded even when the tweak is off, so later calls know a state has been seen.
    seenInBattle.value = battle
}
