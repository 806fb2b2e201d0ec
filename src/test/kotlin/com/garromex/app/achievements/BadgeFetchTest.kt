/*
 * Serves an 8x8 PNG from a StubServer and checks AchievementBadges.load. A path the server lacks
 * yields null. The served badge decodes to an image 8 pixels wide, and its bytes are written to
 * AchievementBadges.dir under the file name from the URL.
 */
package com.garromex.app.achievements

import com.garromex.app.companion.ui.AchievementBadges
import com.garromex.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okio.FileSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An achievement's badge is fetched from the badge host (BadgeDownloader, set by the app), kept in the app's badge cache and decoded. */
@RunWith(RobolectricTestRunner::class)
class BadgeFetchTest {
    private val server = StubServer()

    @After fun close() = server.close()

    @Test
    fun aBadgeIsFetchedAndKept() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        server.putFile("/Badge/1234.png", png)
        assertNull("a missing badge stays unresolved", AchievementBadges.load("${server.base}/Badge/404.png"))

        val badge = AchievementBadges.load("${server.base}/Badge/1234.png")
        assertNotNull(badge)
        assertEquals(8, badge!!.width)
        // The cached file must be exactly as long as the PNG the server sent.
        val kept = checkNotNull(AchievementBadges.dir) / "1234.png"
        assertEquals(png.size.toLong(), FileSystem.SYSTEM.metadata(kept).size)
    }
}
