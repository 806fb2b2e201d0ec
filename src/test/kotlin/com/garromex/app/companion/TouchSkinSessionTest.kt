/*
 * Drives a TouchSkinSession over a DeltaSkinStore in a temporary folder, importing zip skins built
 * inside the test. An import returns the added skins and any refusal messages. complete then
 * applies that result to the TouchControlsStyle held in the test's style field, and delete clears
 * the style's GBA skin again.
 */
package com.garromex.app.companion

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TouchSkinSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The %s slot names the portrait picture under assets; each test fills it with format.
     */
    private val info = """{ "name": "Pocket", "identifier": "com.test.pocket", "gameTypeIdentifier": "com.rileytestut.delta.game.gba",
      "representations": { "iphone": { "standard": { "portrait": { "assets": { "resizable": "%s" },
        "mappingSize": { "width": 320, "height": 480 },
        "items": [ { "inputs": ["start"], "frame": { "width": 40, "height": 20 } } ] } } } } }"""

    private fun zip(vararg files: Pair<String, ByteArray>): File = tmp.newFile().apply {
        ZipOutputStream(outputStream()).use { z -> files.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }

    private var style = TouchControlsStyle()
    /**
     * The session reads and writes the style field through these two lambdas, so the tests can see
     * what complete and delete change.
     */
    private fun session() = TouchSkinSession(DeltaSkinStore(tmp.newFolder().toOkioPath()), { style }, { style = it })

    @Test
    fun anImportedSkinIsInstalledAndSetForItsSystem() {
        val s = session()
        val result = s.import(zip("info.json" to info.format("bg.png").toByteArray(), "bg.png" to ByteArray(8)).toOkioPath())
        assertEquals(listOf("com.test.pocket"), result.added.map { it.id })
        assertTrue(result.added[0].file("bg.png") != null)
        s.complete(result)
        assertEquals("com.test.pocket", style.skinGba)
        assertTrue(s.delete("com.test.pocket"))
        assertNull(style.skinGba)
    }

    @Test
    fun aSkinWhosePictureIsMissingIsRefusedAndTheStyleKept() {
        val s = session()
        // The zip holds only info.json, so gone.png cannot be found, and the skin is refused with
        // that name in the message.
        val result = s.import(zip("info.json" to info.format("gone.png").toByteArray()).toOkioPath())
        assertTrue(result.added.isEmpty())
        assertEquals(listOf("its pictures are missing (gone.png)"), result.refused)
        s.complete(result)
        assertNull(style.skinGba)
    }
}
