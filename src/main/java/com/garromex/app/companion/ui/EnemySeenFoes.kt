package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garromex.app.companion.data.SnapshotView

/**
 * Adds the active and next enemy to the seen foes when not already there,
 * and clears the selected foe while a next enemy is shown.
 */
suspend fun recordEnemyFoes(
    snapshot: SnapshotView,
    seenFoes: SnapshotStateList<Int>,
    selectedFoe: MutableState<Int?>,
) {
    // Negative species are skipped, and so are species already in the list.
    listOf(
        snapshot.enemyActive,
        snapshot.enemyNext,
    ).distinct().filter { species ->
        species >= 0 &&
            !seenFoes.contains(species)
    }.forEach(seenFoes::add)
    // Any next enemy at 0 or above clears the selection, even one that was seen before.
    if (snapshot.enemyNext >= 0) {
        selectedFoe.value = null
    }
}
