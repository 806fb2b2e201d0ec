/*
 * Each test opens GarroMexActivity through Robolectric on a small ROM written to a temporary
 * folder, drives it with touch keys, hotkeys and writes made on the emulator thread, and reads the
 * core's memory back through MgbaEmulatorCore to check the result. Every test tears the activity
 * down with pause, stop and destroyAndSettle in a finally block, so the emulator stops before the
 * next test starts. Global state a test changes (Prefs flags, CoopGuards, the kit game) is set
 * back in the same finally blocks, because it outlives the activity.
 */
package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.companion.GameAspect
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.kits.KitWide
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** The game screen started with a ROM file: frames run with its keys, and a state saved from it loads back. */
@RunWith(RobolectricTestRunner::class)
class GarroMexActivityTest {
    /**
     * The rule gives each test a fresh directory for its ROM files and deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun gameRunsAndAStateSavedOnTheScreenLoadsBack() {
        val rom = tmp.newFile("game.gba").apply {
            // The ROM is 0x400 bytes with "BPEE" copied in at offset 0xAC; that offset is where
            // the bug-report test below reads the game's code from.
            writeBytes(ByteArray(0x400).also { "BPEE".toByteArray().copyInto(it, 0xAC); it[0xB2] = 0x96.toByte() })
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java)
            .setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        val activity = controller.get()
        try {
            assertTrue(activity.engine.running)
            // A held touch A reaches the core's KEYINPUT register (active low) with the next frame.
            activity.onTouchKeysAnyThread(GbaControls.Btn.A.bit, 0)
            val deadline = System.currentTimeMillis() + 3_000
            // This polls KEYINPUT bit 0 (A) for up to 3 s, and leaves the loop on timeout as well.
            // The assertion then decides: with only A held, the active-low register reads 0xFE.
            while (MgbaEmulatorCore.readBytes(0x04000130, 1)!![0].toInt() and 1 != 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertArrayEquals(byteArrayOf(0xFE.toByte()), MgbaEmulatorCore.readBytes(0x04000130, 1))

            // The write runs on the emulator thread so it lands between frames; bytes 5,6 are what
            // the saved state must bring back.
            activity.runOnEmu { MgbaCore.pkWriteBytes(0x02000020, byteArrayOf(5, 6)) }
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.SAVE_STATE, true))
            assertTrue(activity.states.files.exists(0))
            // This overwrites the marker after saving, so only a real load can restore 5,6. The
            // assertion follows the hotkey without waiting, so the test expects the load to be
            // done when handleHotkey returns.
            activity.runOnEmu { MgbaCore.pkWriteBytes(0x02000020, byteArrayOf(7, 7)) }
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.LOAD_STATE, true))
            assertArrayEquals(byteArrayOf(5, 6), MgbaEmulatorCore.readBytes(0x02000020, 2))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
        // This is checked after destroyAndSettle, because the resume state is written when the
        // screen is left.
        assertTrue("leaving writes the resume state", activity.states.files.resumeFile.toFile().length() > 0)
    }

    /** While co-op blocks states a state does not load. */
    @Test
    fun aStateDoesNotLoadWhileCoopBlocksStates() {
        val rom = tmp.newFile("blocked.gba").apply { writeBytes(ByteArray(0x400)) }
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        val activity = controller.get()
        try {
            activity.runOnEmu { MgbaCore.pkWriteBytes(0x02000020, byteArrayOf(5)) }
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.SAVE_STATE, true))
            activity.runOnEmu { MgbaCore.pkWriteBytes(0x02000020, byteArrayOf(7)) }
            // The test waits until the 7 is visible, so an unchanged 7 after the load shows the
            // load was refused, not that the write was late.
            waitFor { MgbaEmulatorCore.readBytes(0x02000020, 1)!![0].toInt() == 7 }
            CoopGuards.blockStates(CoopGuards.StateBlock.LOCK, true)
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.LOAD_STATE, true))
            assertArrayEquals(byteArrayOf(7), MgbaEmulatorCore.readBytes(0x02000020, 1))
        } finally {
            // CoopGuards is global; reset lets later tests load states again, and slot 0 is
            // removed so it does not carry over.
            CoopGuards.reset()
            activity.states.files.deleteSlot(0)
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** RESTART_GAME starts the game over: the fresh-boot marker stays, no resume state is written, the screen starts again on the ROM. */
    @Test
    fun restartGameLeavesTheFreshBootMarkerAndStartsTheGameAgain() {
        val app = RuntimeEnvironment.getApplication()
        val rom = tmp.newFile("restart.gba").apply { writeBytes(ByteArray(0x400)) }
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        // The files are taken before teardown, because they are checked after the activity is
        // destroyed.
        val files = controller.get().states.files
        try {
            controller.get().handleHotkey(Hotkeys.Event(Hotkeys.Action.RESTART_GAME, true))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
        try {
            assertTrue(files.freshBootFile.toFile().exists())
            assertFalse(files.resumeFile.toFile().exists())
            // nextStartedActivity is the intent the application started last; it must open
            // GarroMexActivity again on the same ROM uri.
            val next = shadowOf(app).nextStartedActivity
            assertEquals(GarroMexActivity::class.java.name, next.component?.className)
            assertEquals(Uri.fromFile(rom), next.data)
        } finally {
            // The marker stays after the test otherwise, so it is deleted here.
            files.freshBootFile.toFile().delete()
        }
    }

    /** With rewind on, holding REWIND runs the game back through the frames it kept. */
    @Test
    fun heldRewindTakesTheGameBackThroughItsFrames() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).rewind = true
        val rom = tmp.newFile("rewind.gba").apply { writeBytes(ByteArray(0x400)) }
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        val activity = controller.get()
        // at() reads the marker byte at 0x02000030. until() polls every millisecond for up to 5 s
        // and never fails by itself; the assertions decide.
        fun at() = MgbaEmulatorCore.readBytes(0x02000030, 1)!![0].toInt()
        fun until(what: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 5_000
            while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(1)
        }
        try {
            // The frames run once a touch key reaches the core.
            activity.onTouchKeysAnyThread(GbaControls.Btn.A.bit, 0)
            until { MgbaEmulatorCore.readBytes(0x04000130, 1)!![0].toInt() and 1 == 0 }
            activity.runOnEmu { MgbaCore.pkWriteBytes(0x02000030, byteArrayOf(5)) }
            // The 5 is held for half a second so the rewind buffer keeps frames with it, then the
            // 9 for another half second.
            Thread.sleep(500)
            activity.runOnEmu { MgbaCore.pkWriteBytes(0x02000030, byteArrayOf(9)) }
            Thread.sleep(500)
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.REWIND_HOLD, true))
            // seen starts at 9 and takes each value read. If rewinding never reaches 5 within 5 s,
            // it keeps the last byte read and the assertion fails.
            var seen = 9
            until { at().also { seen = it } == 5 }
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.REWIND_HOLD, false))
            assertEquals("rewound past the 9 to the 5 of earlier frames", 5, seen)
        } finally {
            controller.pause().stop().destroyAndSettle()
            // The rewind flag is stored in Prefs and would stay on for later tests.
            Prefs(app).rewind = false
        }
    }

    @Test
    fun playTimeCountsWhileTheGameRunsAndIsKeptWhenItPauses() {
        val rom = tmp.newFile("play.gba").apply { writeBytes(ByteArray(0x400)) }
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            val main = shadowOf(Looper.getMainLooper())
            // idleFor moves the main looper's clock by one second, and the sleep lets real time
            // pass. Pausing must then have stored at least 50 ms of play time.
            main.idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)
            main.idleFor(Duration.ofSeconds(1))
            controller.pause()
            assertTrue(Prefs(RuntimeEnvironment.getApplication()).playMillis >= 50)
        } finally {
            controller.stop().destroyAndSettle()
        }
    }

    /** The game screen records the game it runs for a bug report (Diagnostics' game rows). */
    @Test
    fun theGameItRunsIsNamedInTheBugReport() {
        val rom = tmp.newFile("named.gba").apply { writeBytes(ByteArray(0x400).also { "BPEE".toByteArray().copyInto(it, 0xAC) }) }
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            // The ROM's file name, its platform and the four bytes at 0xAC are expected as the
            // file, platform and code rows.
            val rows = Diagnostics.game.toMap()
            assertEquals("named.gba", rows["file"])
            assertEquals("GBA", rows["platform"])
            assertEquals("BPEE", rows["code"])
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * EXPAND (the aspect WIDE): a game the core has no wide row for opens on its own frame; a game whose kit gives one
     * opens in the wide view, the core drawing the camera's window, ZOOM steps the camera out (a window past the game's
     * edges) and the next start of the game opens at that level.
     */
    @Test
    fun expandOpensAGameWithAWideRowInTheWideViewAtItsZoom() {
        val app = RuntimeEnvironment.getApplication()
        // The aspect is stored in Prefs and is set back to ORIGINAL in the outer finally block.
        Prefs(app).gameAspect = GameAspect.WIDE
        fun open(rom: java.io.File) = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            val plain = open(tmp.newFile("plain.gba").apply { writeBytes(ByteArray(0x400)) })
            try {
                // This ROM is 0x400 zero bytes with no kit giving it a wide row, so the activity
                // builds no wide camera.
                assertNull(plain.get().wide)
            } finally {
                plain.pause().stop().destroyAndSettle()
            }
            var rom: java.io.File? = null
            // The KitWide keyed by BASE_CRC gives the kit game its wide row, so this activity
            // opens in the wide view.
            withKitGame(tmp, {}, KitWide(BASE_CRC, emptyMap())) { activity ->
                rom = activity.rom
                val camera = checkNotNull(activity.wide) { "no wide view" }
                // drawn() is true only when the core's wide frame matches the camera's current
                // window; it stays false while there is no current window.
                fun drawn() = camera.current?.let { MgbaCore.pkWideWidth() == it.w && MgbaCore.pkWideHeight() == it.h } == true
                waitFor(::drawn)
                // One ZOOM press takes the level from the opening level to 1 and stores it under
                // the game's state key. The core then draws a window wider than PK_W.
                activity.onTouchAction(TouchButton.ZOOM, true)
                assertEquals(1, camera.level)
                assertEquals(1, Prefs(app).zoomLevelFor(activity.states.key))
                waitFor { drawn() && MgbaCore.pkWideWidth() > WideCamera.PK_W }
            }
            // A new activity on the same ROM must read level 1 back from Prefs.
            val again = open(checkNotNull(rom))
            try {
                assertEquals(1, again.get().wide?.level)
            } finally {
                again.pause().stop().destroyAndSettle()
            }
        } finally {
            // forgetKitGame clears the kit game that withKitGame set up, so later tests start
            // without it.
            forgetKitGame()
            Prefs(app).gameAspect = GameAspect.ORIGINAL
        }
    }
}
