package com.garromex.app.companion.ui

import androidx.compose.ui.unit.Density
import com.garromex.app.companion.ui.theme.AppFont
import com.garromex.app.companion.ui.theme.AppFontSize
import org.junit.Assert.assertEquals
import org.junit.Test

class GbaTextMetricsTest {
    private val density = Density(3f)

    @Test
    fun pixelFaceKeepsWholePixelsAndSmoothFaceTakesItsOpticalScale() {
        // 20dp / 16 at density 3 is 3.75 px, rounded to a 4 px GBA pixel.
        val pixel = gbaTextMetrics(density, 1f, AppFontSize.MEDIUM.factor, AppFont.PIXEL)
        assertEquals(4, pixel.px)
        assertEquals(4f, pixel.fontPixel)
        assertEquals(64f / 3f, pixel.fontSize.value, 1e-4f)
        assertEquals(64f / 3f, pixel.lineHeight.value, 1e-4f)
        assertEquals(80f / 3f, pixel.rowHeight.value, 1e-4f)

        // The smooth face keeps the rows but draws at 3.75 × its size scale.
        val smooth = gbaTextMetrics(density, 1f, AppFontSize.MEDIUM.factor, AppFont.SMOOTH)
        assertEquals(4, smooth.px)
        assertEquals(3.75f * AppFont.SMOOTH.sizeScale, smooth.fontPixel, 1e-4f)

        // LARGE text at three quarters: 3.75 × 1.25 × 0.75 = 3.52 px rounds to 4; at full size 4.69 gives 5.
        assertEquals(4, gbaTextMetrics(density, 0.75f, AppFontSize.LARGE.factor, AppFont.PIXEL).px)
        assertEquals(5, gbaTextMetrics(density, 1f, AppFontSize.LARGE.factor, AppFont.PIXEL).px)
    }
}
