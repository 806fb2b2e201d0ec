/*
 * Renders InfoRows inside AppTheme in a real activity and draws the window into an ARGB bitmap. It
 * writes the bitmap to target/screens/kit.png for inspection, then counts pixels that exactly
 * equal the theme's value ink. Only pixels drawn in that colour without blending count, so a high
 * count means the text is crisp and in the right ink.
 */
package com.garromex.app.companion.ui

import android.content.ComponentName
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.garromex.app.AndroidFonts
import com.garromex.app.companion.ui.theme.AppTheme
import com.garromex.app.companion.ui.theme.FontSource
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
class KitScreenRenderTest {
    @Test
    fun infoRowsDrawTheirTextInTheThemeInk() {
        val app = RuntimeEnvironment.getApplication()
        // Assigned before the content is set, so it is in place when the theme first composes.
        FontSource.current = AndroidFonts(app)
        // Registers ComponentActivity with the shadow package manager so Robolectric can build it.
        // addActivityIfNotPresent leaves an existing entry alone.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AppTheme {
                Column(Modifier.fillMaxSize().background(OptionColors.listFill).padding(16.dp)) {
                    val m = rememberGbaTextMetrics()
                    InfoRows("TRAINER", listOf("NAME" to "RED", "MONEY" to "3000", "TIME" to "12:34"), false, m,
                        rememberGbaTextMetrics(0.75f))
                }
            }
        }
        // Lets the first composition and layout run, so the decor view has a size before it is
        // drawn.
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so drawing into it captures the whole
        // window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/kit.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val ink = OptionColors.value.toArgb()
        var inked = 0
        // Counts exact ARGB matches only. Anti-aliased edge pixels that mix the ink with the fill
        // are not counted.
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) if (bitmap.getPixel(x, y) == ink) inked++
        // The title is drawn in the value ink: its glyph pixels are there, crisp.
        assertTrue("title ink pixels: $inked", inked > 50)
    }
}
