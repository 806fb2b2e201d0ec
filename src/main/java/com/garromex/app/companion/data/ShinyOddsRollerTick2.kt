package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3BoxMon
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A function reference bound to mon that calls Gen3BoxMon.withPersonality.
 */
private class ShinyOddsRollerTick2(mon: Any) : FunctionReferenceImpl(1, mon, Gen3BoxMon::class.java, "withPersonality", "withPersonality(J)[B", 0),
    (Long) -> ByteArray {
    /**
     * Throws ClassCastException if mon is not a Gen3BoxMon.
     */
    override fun invoke(personality: Long): ByteArray = (receiver as Gen3BoxMon).withPersonality(personality)
}
