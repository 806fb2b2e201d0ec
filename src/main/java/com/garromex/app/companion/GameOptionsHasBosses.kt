package com.garromex.app.companion

import com.garromex.app.companion.data.LevelCap
import com.garromex.app.companion.data.SnapshotView
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to LevelCap.hasBosses; any receiver other than a LevelCap fails the cast in
 * invoke.
 */
private class GameOptionsHasBosses(receiver: Any) : FunctionReferenceImpl(1, receiver, LevelCap::class.java, "hasBosses", "hasBosses(Lcom/garromex/app/companion/data/SnapshotView;)Ljava/lang/Boolean;", 0), Function1<SnapshotView, Boolean?> { override fun invoke(p0: SnapshotView): Boolean? = (receiver as LevelCap).hasBosses(p0) }
