/*
 * Starts GarroMexActivity on a blank 1 KiB ROM, with fast forward on and a given FfMusicMode, then
 * checks its steadyMusic. In STEADY mode, a sound engine state written into emulated memory leads
 * it to render the playing song, cache it under the song's address and give that file to its
 * player, while the sped-up sound is muted. In OFF mode, fast-forwarded sound is muted and sound
 * at normal speed is not.
 */
package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.companion.FfMusicMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Steady music on the game screen in fast forward: the game's song is rendered, cached and played; OFF mutes. */
@RunWith(RobolectricTestRunner::class)
class SteadyMusicTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Little-endian 32-bit bytes: le32(0x03001000) gives 00 10 00 03.
     */
    private fun le32(v: Long) = ByteArray(4) { (v ushr (it * 8)).toByte() }

    /**
     * The prefs are written before the activity is built, so the screen starts with them. The
     * controller is torn down even when check throws.
     */
    private fun <T> onGameScreen(mode: FfMusicMode, check: (GarroMexActivity) -> T): T {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).apply { ffToggled = true; ffMusicMode = mode }
        val rom = tmp.newFile("music.gba").apply { writeBytes(ByteArray(0x400)) }
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            return check(controller.get())
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun steadyRendersTheSongTheGamePlaysAndHandsItsClipToThePlayer() = onGameScreen(FfMusicMode.STEADY) { activity ->
        // The game's sound engine state at 0x03001000, its one music player playing the song at 0x08123450.
        activity.runOnEmu {
            MgbaCore.pkWriteBytes(0x03007FF0, le32(0x03001000))
            MgbaCore.pkWriteBytes(0x03001000, le32(0x68736D53))
            // The word at offset 0x24 of the state points to the music player's record.
            MgbaCore.pkWriteBytes(0x03001024, le32(0x03001100))
            // The player record is the song's address followed by the value 1.
            MgbaCore.pkWriteBytes(0x03001100, le32(0x08123450) + le32(1))
        }
        val steady = activity.steadyMusic!!
        val deadline = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s until the player has been given a clip.
        while (steady.music.clip == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The cache key is the song's address written as eight hex digits.
        val loop = steady.cache.fileIfCached("08123450")
        assertNotNull("the rendered song is cached", loop)
        assertEquals(loop, steady.music.clip?.loop)
        assertTrue("the sped-up game sound is muted", steady.mutes(activity.engine.rate))
    }

    @Test
    fun offMutesTheFastForwardedSound() = onGameScreen(FfMusicMode.OFF) { activity ->
        val steady = activity.steadyMusic!!
        waitFor { steady.mutes(activity.engine.rate) }
        // At rate 1 nothing is muted, so OFF affects only sped-up sound.
        assertFalse(steady.mutes(1f))
    }
}
