package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * With the jump-to-battle tweak on: entering a battle remembers the current
 * tab and switches to BATTLE, leaving it switches back to the remembered tab,
 * and either way the per-battle selections are reset. The battle flag is
 * recorded afterwards.
 */
suspend fun enterBattleTab(
    seenInBattle: MutableState<Boolean?>,
    opensOnButtons: Boolean,
    opensOnSuggestions: Boolean,
    battle: Boolean,
    seenFoes: SnapshotStateList<Int>,
    focusSeen: SnapshotStateList<Int>,
    preBattleTab: MutableState<String?>,
    selectedLabel: MutableState<String>,
    battleShowControls: MutableState<Boolean>,
    showSuggestions: MutableState<Boolean>,
    showBattleStats: MutableState<Boolean>,
    selectedFoe: MutableState<Int?>,
) {
    // Runs only with the tweak on, and when a battle flag was recorded earlier or a battle is
    // starting. A first call outside battle only records the flag.
    if ((seenInBattle.value != null || battle) &&
        CompanionTweaks.get(CompanionTweaks.Tweak.JUMP_TO_BATTLE)
    ) {
        when (battle) {
            true -> {
                // Never remember BATTLE itself as the tab to return to.
                if (selectedLabel.value != "BATTLE") preBattleTab.value = selectedLabel.value
                selectedLabel.value = "BATTLE"
            }

            else -> {
                // With no remembered tab, the label becomes the empty string.
                selectedLabel.value = preBattleTab.value ?: ""
                preBattleTab.value = null
            }
        }
        // The controls flag is set only on entry and keeps its value on exit. Suggestions are
        // always off outside battle.
        if (battle) battleShowControls.value = opensOnButtons
        showSuggestions.value = battle && opensOnSuggestions
        showBattleStats.value = false
        // Seen foes are kept per battle.
        seenFoes.clear()
        selectedFoe.value = null
        focusSeen.clear()
    }
    // Stored even with the tweak off, so the null check above passes on every later call.
    seenInBattle.value = battle
}
