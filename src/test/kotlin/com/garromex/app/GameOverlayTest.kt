/*
 * Opens the game screen in landscape with Prefs.overlay set, then compares the game view's bounds
 * with where the overlay's placement puts the picture. start writes a zero-filled ROM into the
 * temporary folder and builds the activity, picture reads the view's bounds, and each test
 * destroys the controller in finally. Native graphics mode lets the window be drawn into a bitmap
 * and a pixel of the frame be sampled.
 */
package com.garromex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.overlay.BuiltInFrames
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The screen overlay picked in the settings (Prefs.overlay) on the game screen: the game picture laid out in its frame. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
class GameOverlayTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Sets the fonts and the overlay before setup() creates and starts the activity.
     */
    private fun start(name: String, overlay: String): ActivityController<GarroMexActivity> {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).overlay = overlay
        val rom = tmp.newFile(name).apply { writeBytes(ByteArray(0x400)) }
        val intent = Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        return Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
    }

    /** Where the game picture is, in the viewport, after the screen is laid out. */
    private fun picture(activity: GarroMexActivity): Rect {
        // The result is discarded; the call is made so that layout has run before the view's
        // bounds are read.
        activity.composeNodes()
        return activity.view.run { Rect(left, top, right, bottom) }
    }

    @Test
    fun aBuiltInFrameHoldsTheGamePictureInItsWindow() {
        val controller = start("framed.gba", BuiltInFrames.key(BuiltInFrames.Style.CLASSIC))
        val activity = controller.get()
        try {
            val shown = picture(activity)
            val viewport = activity.screen.viewport
            // 240 by 160 is the GBA picture size; the placement's float rectangle is truncated
            // with toInt, so an x of 12.7 is compared as 12.
            val game = BuiltInFrames.placement(viewport.width, viewport.height, 240, 160).game
            assertEquals(Rect(game.x.toInt(), game.y.toInt(), (game.x + game.w).toInt(), (game.y + game.h).toInt()), shown)
            // The frame's art is drawn around the picture.
            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(shot))
            // The viewport's offset in the window turns viewport coordinates into bitmap
            // coordinates. The sample sits halfway between the viewport's edge and the picture's
            // left edge, at the picture's vertical centre: with left 120 it is 60 px in, inside
            // the frame.
            val at = IntArray(2).also(viewport::getLocationInWindow)
            assertEquals(BuiltInFrames.Style.CLASSIC.face, shot.getPixel(at[0] + shown.left / 2, at[1] + shown.centerY()))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun withNoOverlayTheGameTakesItsWholeArea() {
        val controller = start("plain.gba", "")
        val activity = controller.get()
        try {
            val shown = picture(activity)
            val viewport = activity.screen.viewport
            // With an empty overlay the view fills the viewport from its top-left corner.
            assertEquals(Rect(0, 0, viewport.width, viewport.height), shown)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }
}
