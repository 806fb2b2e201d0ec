package com.garromex.app

import com.garromex.app.companion.data.coop.CoopCore
import com.garromex.app.companion.ui.CoopOverlayState

/**
 * What a [CoopBattleSession] hooks a battle into: whether co-op is on, the game's co-op core, its
 * emulator thread, the battle overlay and the host's [CoopGlueEnv]. The session sets [hook] to the
 * battle's frame hook while it is attached and clears it when it lets go.
 */
class CoopApp internal constructor(
    val coopOn: Boolean,
    private val makeCore: () -> CoopCore,
    val emu: CoopEmu,
    internal val overlay: CoopOverlayState,
    val env: CoopGlueEnv,
) {
    /** The frame hook of the attached battle, or null. */
    @Volatile var hook: CoopFrameHook? = null

    fun core(): CoopCore = makeCore()
}
