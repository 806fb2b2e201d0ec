/*
 * Wraps the activity as a function returning its tipFrame() anew on each call.
 */
package com.garromex.app

import com.garromex.app.companion.GameTipFrame

internal class TipFrameProvider(private val receiver: GarroMexActivity): () -> GameTipFrame {
    override operator fun invoke(): GameTipFrame = receiver.tipFrame()
}
