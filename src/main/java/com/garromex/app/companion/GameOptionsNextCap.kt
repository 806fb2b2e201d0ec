package com.garromex.app.companion

import com.garromex.app.companion.data.LevelCap
import com.garromex.app.companion.data.SnapshotView
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to LevelCap.next; invoke casts the receiver to LevelCap, so any other receiver
 * throws.
 */
private class GameOptionsNextCap(receiver: Any) : FunctionReferenceImpl(1, receiver, LevelCap::class.java, "next", "next(Lcom/garromex/app/companion/data/SnapshotView;)Lcom/garromex/app/companion/data/LevelCap\$Cap;", 0), Function1<SnapshotView, LevelCap.Cap?> { override fun invoke(p0: SnapshotView): LevelCap.Cap? = (receiver as LevelCap).next(p0) }
