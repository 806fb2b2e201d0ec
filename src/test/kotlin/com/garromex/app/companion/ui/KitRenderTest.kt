/*
 * Draws drawLayeredBox straight into a 40×40 ImageBitmap through a bare CanvasDrawScope, with no
 * activity involved, then reads the pixels back. It checks the cut corner, the outer frame layer,
 * the rim one layer in and the fill. Native graphics mode lets readPixels return the colours that
 * were really drawn.
 */
package com.garromex.app.companion.ui

import android.content.ComponentName
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class KitRenderTest {
    /**
     * Opaque ARGB colours. The rim and fill differ only in their last channel, so a mix-up between
     * the two layers still fails the exact equality checks.
     */
    private val frame = Color(0xFF383838)
    private val rim = Color(0xFFF8F8F8)
    private val fill = Color(0xFFF8F8F0)

    @Test
    fun layeredBoxStepsItsCornersAndNestsItsLayers() {
        // 40×40 at 2 px to the GBA pixel: a 1-pixel frame, a 1-pixel rim and a corner of 4 pixels.
        val image = ImageBitmap(40, 40)
        // Density 1 keeps one draw unit to one bitmap pixel, so the coordinates read back match
        // the sizes passed in.
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(image), Size(40f, 40f)) {
            // Two layers of width 1, scaled by inPx(2f). The 8f corner at 2 px per pixel is the
            // 4-pixel corner named above.
            drawLayeredBox(listOf(frame to 1, rim to 1).inPx(2f), fill, 8f)
        }
        // readPixels fills row-major ARGB ints, so (x, y) sits at y * 40 + x. A pixel that is
        // never drawn stays 0, fully transparent.
        val pixels = IntArray(40 * 40).also { image.readPixels(it) }
        fun at(x: Int, y: Int) = pixels[y * 40 + x]
        assertEquals(0, at(0, 0))                     // the corner is cut away
        assertEquals(frame.toArgb(), at(20, 0))       // the frame runs along the top edge
        assertEquals(frame.toArgb(), at(0, 20))
        // y = 2 is the first pixel row past the 2 px frame.
        assertEquals(rim.toArgb(), at(20, 2))         // the rim sits one layer in
        assertEquals(fill.toArgb(), at(20, 20))       // and the fill inside it
        // The opposite corner is cut away as well, so the box is stepped at both ends of the
        // diagonal.
        assertEquals(0, at(39, 39))
    }
}
