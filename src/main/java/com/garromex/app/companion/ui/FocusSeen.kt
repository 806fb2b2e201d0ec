package com.garromex.app.companion.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garromex.app.companion.data.SnapshotView

/**
 * Adds the focused active and next enemy and the battle's enemy battlers
 * to the focus-seen list when not already there.
 */
suspend fun recordFocusFoes(
    snapshot: SnapshotView,
    focusSeen: SnapshotStateList<Int>,
) {
    (
        listOf(
            snapshot.focusEnemyActive,
            snapshot.focusEnemyNext,
        ) + snapshot.enemyBattlers
    ).filter { species ->
        species >= 0 &&
            !focusSeen.contains(species)
    }.distinct().forEach(focusSeen::add)
}
