/*
 * Adds the active and next enemy ids to seenFoes when they are non-negative and not already
 * present, and clears the selected foe whenever a next enemy exists.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garromex.app.companion.data.SnapshotView

internal suspend fun recordEnemyFoes(
    snapshot: SnapshotView,
    seenFoes: SnapshotStateList<Int>,
    selectedFoe: MutableState<Int?>,
) {
    // distinct runs first, so equal active and next ids, say 5 and 5, add 5 only once.
    listOf(snapshot.enemyActive, snapshot.enemyNext)
        .distinct()
        .filter { foe -> foe >= 0 && !seenFoes.contains(foe) }
        .forEach { foe -> seenFoes.add(foe) }
    if (snapshot.enemyNext >= 0) selectedFoe.value = null
}
