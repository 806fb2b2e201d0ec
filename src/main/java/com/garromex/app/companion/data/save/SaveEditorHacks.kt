package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Black2Redux
import com.garromex.app.companion.data.HeartfeltGold
import com.garromex.app.companion.data.OriginHeartGold
import com.garromex.app.companion.data.RenegadePlatinum
import com.garromex.app.companion.data.SacredGold
import okio.Path

/** Save-editor switch and recognition of DS ROM hacks. */
object SaveEditorHacks {

    /**
     * Volatile, so a change from one thread is seen by readers on others without further locking.
     */
    @Volatile var enabled: Boolean = false

    /** Whether the DS ROM at [rom], whose game code is [code], is one of the
     *  recognised hacks: Renegade Platinum (CPUE), Heartfelt Gold or Sacred Gold
     *  (IPGE/IPKE), Origin (IPKJ) or Black 2 Redux (IRDO/IREO). */
    fun isDsHack(code: String, rom: Path): Boolean = when (code) {
        "CPUE" -> RenegadePlatinum.matches(rom)
        "IPGE", "IPKE" -> HeartfeltGold.matches(rom) || SacredGold.matches(rom)
        "IPKJ" -> OriginHeartGold.matches(rom)
        "IRDO", "IREO" -> Black2Redux.matches(rom)
        else -> false
    }
}
