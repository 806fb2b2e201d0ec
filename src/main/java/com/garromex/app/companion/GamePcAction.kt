package com.garromex.app.companion

import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult

/** Opens the PC through the Game Boy field actions when they are available, otherwise
 *  through the GBA item use. */
class GamePcAction(
    private val gameBoy: () -> GameBoyFieldActions?,
    private val gba: ItemUse,
    private val handedOver: () -> Unit,
    private val pcUsed: () -> Unit,
) {
    fun available(): Boolean =
        gameBoy()?.available == true || gba.canPc()

    fun open(done: (ItemUseOutcome) -> Unit) {
        // The path is chosen once, so the callback knows which one ran even if availability
        // changes later.
        val boy = gameBoy()?.takeIf { it.available }
        val callback: (ItemUseOutcome) -> Unit = { outcome ->
            if (outcome.result == ItemUseResult.USED) {
                // Only the GBA path hands the PC over.
                if (boy == null) handedOver()
                // Runs on both paths, but only when the item was actually used.
                pcUsed()
            }
            done(outcome)
        }
        if (boy != null) boy.openPc(callback) else gba.openPc(callback)
    }
}
