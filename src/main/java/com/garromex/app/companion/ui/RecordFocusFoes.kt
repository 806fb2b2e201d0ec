/*
 * Appends each non-negative focus or battler id not yet in focusSeen, keeping first-seen order;
 * distinct drops repeats within one call.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garromex.app.companion.data.SnapshotView

internal suspend fun recordFocusFoes(snapshot: SnapshotView, focusSeen: SnapshotStateList<Int>) {
    (listOf(snapshot.focusEnemyActive, snapshot.focusEnemyNext) + snapshot.enemyBattlers)
        .filter { foe -> foe >= 0 && !focusSeen.contains(foe) }
        .distinct()
        .forEach { foe -> focusSeen.add(foe) }
}
