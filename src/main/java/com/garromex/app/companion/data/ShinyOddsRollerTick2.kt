/*
 * Maps a personality to the mon's withPersonality bytes; the cast fails unless mon is a
 * Gen3BoxMon.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3BoxMon

private class ShinyOddsRollerTick2(private val mon: Any) : (Long) -> ByteArray {
    override fun invoke(personality: Long): ByteArray = (mon as Gen3BoxMon).withPersonality(personality)
}
