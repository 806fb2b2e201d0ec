/*
 * Wraps a receiver as a SnapshotView-to-Boolean? function that casts it to LevelCap and calls
 * hasBosses.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.LevelCap
import com.garromex.app.companion.data.SnapshotView
import kotlin.jvm.functions.Function1

private class GameOptionsHasBosses(private val receiver: Any) : Function1<SnapshotView, Boolean?> { override fun invoke(p0: SnapshotView): Boolean? = (receiver as LevelCap).hasBosses(p0) }
