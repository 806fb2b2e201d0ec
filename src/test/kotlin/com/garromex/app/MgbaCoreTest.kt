package com.garromex.app

import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A ROM loaded through MgbaCore, its memory read through the EmulatorCore seam and a state through the engine. */
// One JVM loads a native library in one class loader only: every test that loads libgarromex runs in Robolectric's.
@RunWith(RobolectricTestRunner::class)
class MgbaCoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun romRunsOnTheEngineAndAStateBringsMemoryBack() {
        val rom = tmp.newFile("game.gba").apply {
            writeBytes(ByteArray(0x400).also { "BPEE".toByteArray().copyInto(it, 0xAC); it[0xB2] = 0x96.toByte() })
        }
        assertTrue(MgbaCore.pkInit(rom.path, File(tmp.root, "game.sav").path))
        assertEquals("BPEE", MgbaEmulatorCore.romCode())
        assertEquals(MgbaCore.PLATFORM_GBA, MgbaEmulatorCore.platform())
        val engine = EmulatorEngine(GbaInput())
        engine.start()
        try {
            engine.postToEmu { MgbaCore.pkWriteBytes(0x02000010, byteArrayOf(1, 2, 3, 4)) }
            val state = File(tmp.root, "ss0").toOkioPath()
            assertTrue(engine.writeCoreState(state))
            engine.postToEmu { MgbaCore.pkWriteBytes(0x02000010, byteArrayOf(9, 9, 9, 9)) }
            assertTrue(engine.readManualState(state))
            assertArrayEquals(byteArrayOf(1, 2, 3, 4), MgbaEmulatorCore.readBytes(0x02000010, 4))
        } finally {
            engine.stop()
            MgbaCore.pkDeinit()
        }
    }
}
