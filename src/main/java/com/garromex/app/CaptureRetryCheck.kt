/*
 * Function object that reports the engine's captureRetry result each time it is invoked.
 */
package com.garromex.app

internal class CaptureRetryCheck(
    private val engine: EmulatorEngine,
) : (() -> Boolean) {
    override fun invoke(): Boolean = engine.captureRetry()
}
