/*
 * Collects every boss's trainers for the save progress and loads each one's party from the guide
 * tables.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.Boss
import com.garromex.app.companion.data.GuideRomSource
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.SaveProgress
import com.garromex.app.companion.data.TrainerMon

internal suspend fun parties(
    bosses: List<Boss>,
    progress: SaveProgress,
    tables: GuideTables,
): Map<Int, List<TrainerMon>> {
    val wanted = bosses.flatMap { it.trainers(progress) }
    // A missing party becomes an empty list, and a repeated trainer keeps one key.
    return wanted.associateWith { GuideRomSource.party(tables, it) ?: emptyList() }
}
