/*
 * Checks that a LinkGameView paints the frame published into it and reports a tap through its
 * callback. The publish lambda fills 16 opaque green pixels and returns true; the view is then
 * laid out at 400 by 400 and drawn into a bitmap before a tap is sent.
 */
package com.garromex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinkGameViewTest {
    @Test
    fun aGameShowsItsPublishedFrameAndATapPicksIt() {
        val taps = ArrayList<Int>()
        val view = LinkGameView(RuntimeEnvironment.getApplication(), 2, 4, 4) { taps += it }
        view.focused = true
        view.publish { buf -> repeat(16) { buf.putInt(0xFF00FF00.toInt()) }; true } // green, whichever way round red and blue go
        view.measure(0, 0); view.layout(0, 0, 400, 400)
        val shot = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)

        view.draw(Canvas(shot))
        // A DOWN and an UP at the same point, the view's centre, make one tap; the callback
        // receives 2, the value passed as the constructor's first number.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200f, 200f, 0))

        // The centre of the 400 by 400 shot is green, so the published frame is drawn stretched
        // across at least the view's middle.
        assertEquals(0xFF00FF00.toInt(), shot.getPixel(200, 200))
        assertEquals(listOf(2), taps)
    }
}
