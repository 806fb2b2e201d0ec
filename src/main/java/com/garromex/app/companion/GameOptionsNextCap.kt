/*
 * Wraps a receiver as a SnapshotView-to-Cap function that casts it to LevelCap and calls next.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.LevelCap
import com.garromex.app.companion.data.SnapshotView
import kotlin.jvm.functions.Function1

private class GameOptionsNextCap(private val receiver: Any) : Function1<SnapshotView, LevelCap.Cap?> { override fun invoke(p0: SnapshotView): LevelCap.Cap? = (receiver as LevelCap).next(p0) }
