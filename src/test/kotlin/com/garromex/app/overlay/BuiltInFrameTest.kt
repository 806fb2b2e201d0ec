package com.garromex.app.overlay

import org.junit.Assert.assertEquals
import org.junit.Test

class BuiltInFrameTest {
    @Test
    fun storedBuiltInFrameSeatsTheGameInItsSeeThroughWindow() {
        val choice = OverlayChoice.of("builtin:dark") as OverlayChoice.BuiltIn
        assertEquals("builtin:dark", choice.key)
        // A 1080x1920 portrait view takes the 240x160 game at 4x, centred.
        val place = BuiltInFrames.placement(1080, 1920, 240, 160)
        assertEquals(Box(60f, 640f, 960f, 640f), place.game)
        assertEquals(Box(0f, 0f, 1080f, 1920f), place.overlay)

        val frame = BuiltInFrames.render(choice.style, 1080, 1920, 240, 160, Sprite(listOf("KK"), mapOf('K' to -1)))
        val x = 15 + 120
        val y = 160 + 80
        assertEquals(0, frame.argb[y * frame.w + x])
        assertEquals(BuiltInFrames.Style.DARK.face, frame.argb[0])
        // The sprite sits under the screen.
        assertEquals(-1, frame.argb[399 * frame.w + 134])
    }
}
