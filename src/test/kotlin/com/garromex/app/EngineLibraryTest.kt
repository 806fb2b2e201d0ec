package com.garromex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

/** The app's JNI objects over libgarromex (the stand-in in stubs/native, built into target/native). */
// One JVM loads a native library in one class loader only: every test that loads libgarromex runs in Robolectric's.
@RunWith(RobolectricTestRunner::class)
class EngineLibraryTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun linkedCoresRunTheRomsAndPcStatesGoBackOnTheirGame() {
        // a GBA cartridge header: game code BPEE, fixed byte 0x96
        val rom = tmp.newFile("game.gba").apply {
            writeBytes(ByteArray(0x400).also { "BPEE".toByteArray().copyInto(it, 0xAC); it[0xB2] = 0x96.toByte() })
        }
        val save = File(tmp.root, "game.sav")
        assertTrue(LinkCore.pkLinkOpen(arrayOf(rom.path, rom.path), arrayOf(save.path, save.path)))
        assertEquals(240, LinkCore.pkLinkVideoWidth(1))
        assertEquals(0, LinkCore.pkLinkVideoHeight(2))
        assertTrue(LinkCore.pkLinkRunFrame())
        val frame = ByteBuffer.allocateDirect(240 * 160 * 4)
        assertTrue(LinkCore.pkLinkCopyVideo(0, frame))
        val audio = ShortArray(4096) { 7 }
        val n = LinkCore.pkLinkReadAudio(0, audio)
        assertTrue(n > 0 && audio.take(n).all { it == 0.toShort() })
        LinkCore.pkLinkClose(60)
        assertFalse("an untouched save memory is not written", save.exists())

        val game = tmp.newFolder("pcgame")
        assertTrue(PcCore.pcStart("core.so", game.path, tmp.root.path, tmp.root.path))
        val state = File(tmp.root, "1.state")
        val sidecar = File(tmp.root, "1.json")
        assertTrue(PcCore.pcSaveState(state.path, sidecar.path, "{\"wide\":0}"))
        assertEquals("{\"wide\":0}", sidecar.readText())
        assertTrue(PcCore.pcLoadState(state.path))
        PcCore.pcStop()
        assertTrue(PcCore.pcStart("core.so", tmp.newFolder("other").path, tmp.root.path, tmp.root.path))
        assertFalse("a state of another game", PcCore.pcLoadState(state.path))
        PcCore.pcStop()
    }
}
