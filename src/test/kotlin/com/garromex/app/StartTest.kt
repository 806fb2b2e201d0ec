/*
 * Builds LaunchActivity with Robolectric and reads the activity it starts. A launcher intent leads
 * to LibraryActivity, and the launch screen then finishes. A VIEW intent carrying a "rom" path
 * leads to the game screen when that file exists, and to the library when it does not.
 */
package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()

    @Test
    fun launcherOpensTheLibrary() {
        val launch = launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

        assertEquals(LibraryActivity::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun romShortcutOpensTheGameScreenAndAMissingRomTheLibrary() {
        val rom = tmp.newFile("Quest.gba").apply { writeBytes(ByteArray(512)) }
        // The shortcut intent carries the path only in the "rom" extra and has no data URI.
        val shortcut = { path: String -> Intent(Intent.ACTION_VIEW).putExtra("rom", path) }

        val game = shadowOf(launch(shortcut(rom.absolutePath))).nextStartedActivity
        // Appending ".gone" to the path names a file that does not exist.
        val gone = shadowOf(launch(shortcut(rom.absolutePath + ".gone"))).nextStartedActivity

        assertEquals("com.garromex.app.GarroMexActivity", game.component?.className)
        // The existing ROM is handed on twice: as a file URI in the data and again as the
        // unchanged "rom" extra.
        assertEquals(Uri.fromFile(rom), game.data)
        assertEquals(rom.absolutePath, game.getStringExtra("rom"))
        assertEquals(LibraryActivity::class.java.name, gone.component?.className)
    }
}
