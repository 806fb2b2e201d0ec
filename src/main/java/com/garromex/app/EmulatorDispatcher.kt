package com.garromex.app

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Dispatcher that runs coroutine blocks on the emulator thread by posting them
 * through [EmulatorEngine.postToEmu].
 */
internal class EmulatorDispatcher(private val engine: EmulatorEngine) : CoroutineDispatcher() {
    /**
     * Never runs the block directly; every block is handed to postToEmu.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        engine.postToEmu { block.run() }
    }
}
