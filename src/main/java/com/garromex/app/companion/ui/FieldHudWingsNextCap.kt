package com.garromex.app.companion.ui

import androidx.compose.runtime.State
import com.garromex.app.companion.data.LevelCap
import com.garromex.app.companion.data.SnapshotView

/** The wings' next-cap probe: [LevelCap.next] on the latest snapshot, or null when it throws. */
internal suspend fun fieldHudWingsNextCap(latest: State<SnapshotView>): LevelCap.Cap? =
  runCatching { LevelCap.next(latest.value) }.getOrNull()
