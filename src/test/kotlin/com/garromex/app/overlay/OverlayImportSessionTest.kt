/*
 * Tests that an import session holds back a cfg whose image is missing, keeping the current
 * selection empty. Once the held files come back together with the image, the imported overlay
 * becomes the selection, a notice is given, and nothing is left pending.
 */
package com.garromex.app.overlay

import com.garromex.app.companion.OverlayImportSession
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OverlayImportSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    // A PNG head: signature, then an IHDR of 4 x 4.
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13) +
        "IHDR".toByteArray() + byteArrayOf(0, 0, 0, 4, 0, 0, 0, 4)
    /**
     * The cfg names frame.png as its overlay image, so importing it alone leaves that image
     * missing.
     */
    private val cfg = OverlayStore.Picked("Frame.cfg", "overlays = 1\noverlay0_overlay = frame.png\n".toByteArray())

    @Test
    fun aCfgWaitsForItsImageThenBecomesTheSelection() {
        val session = OverlayImportSession(OverlayStore(tmp.root.toOkioPath()))
        val first = session.complete(session.import(listOf(cfg)), "")
        assertNotNull(first.needsImage)
        assertEquals("", first.selection)

        // What the session held back is joined with the image and imported again.
        val files = session.takePendingImage() + OverlayStore.Picked("frame.png", png)
        val done = session.complete(session.import(files), "")
        assertTrue(OverlayChoice.of(done.selection) is OverlayChoice.Imported)
        assertTrue(done.notice!!.second.startsWith("Frame is on."))
        // A completed import leaves nothing held.
        assertTrue(session.takePendingImage().isEmpty())
    }
}
