/*
 * Draws one session's frame, scaled to fit the view, and reports touches. A producer fills a
 * shared direct buffer through publish while holding a lock. onDraw copies that buffer into a
 * bitmap while holding the same lock, so a frame being written is never read. The frame is centred
 * inside a padding. When focused it gets an outline; otherwise a translucent dark layer covers it.
 */
package com.garromex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.graphics.toArgb
import com.garromex.app.companion.ui.theme.AppColors
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor

/** Displays one link-cable session and reports taps. */
class LinkGameView(
    context: Context,
    private val index: Int,
    private val frameW: Int,
    private val frameH: Int,
    private val onTap: (Int) -> Unit,
) : View(context) {
    private val lock = Object()
    /**
     * Four bytes per pixel, matching the ARGB_8888 bitmap that onDraw copies the buffer into.
     */
    private val buffer = ByteBuffer
        .allocateDirect(frameW * frameH * 4)
        .order(ByteOrder.nativeOrder())
    private val bitmap = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888)
    private val pixels = Paint().apply { isFilterBitmap = false }
    private val ring = Paint().apply {
        color = AppColors.focusRing.toArgb()
        style = Paint.Style.STROKE
    }
    private val dim = Paint().apply { color = 0x73000000 }
    private val dst = Rect()
    var focused = false
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * copy is expected to write frameW*frameH*4 bytes from position zero. Its Boolean result is
     * ignored, and a redraw is requested every time.
     */
    fun publish(copy: (java.nio.ByteBuffer) -> Boolean) {
        synchronized(lock) {
            buffer.rewind()
            copy(buffer)
        }
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        synchronized(lock) {
            buffer.rewind()
            bitmap.copyPixelsFromBuffer(buffer)
        }
        val pad = (6 * resources.displayMetrics.density).toInt()
        // When upscaling, the scale is rounded down to a whole number so every source pixel gets
        // the same size. For example, a 160x144 frame in a 500x400 view with pad 12 gives
        // min(476/160=2.975, 376/144=2.61)=2.61, which becomes 2, so the frame is drawn at
        // 320x288.
        val scale = minOf(
            (width - 2 * pad).toFloat() / frameW,
            (height - 2 * pad).toFloat() / frameH,
        ).let { if (it >= 1f) floor(it) else it }
        val drawW = (frameW * scale).toInt()
        val drawH = (frameH * scale).toInt()
        dst.set((width - drawW) / 2, (height - drawH) / 2, (width + drawW) / 2, (height + drawH) / 2)
        canvas.drawBitmap(bitmap, null, dst, pixels)
        if (focused) {
            ring.strokeWidth = pad * .6f
            // Half the stroke width plus a gap of pad*0.2 puts the ring's inner edge just outside
            // the frame, so the ring never covers frame pixels.
            val outset = pad * .2f + ring.strokeWidth / 2
            canvas.drawRect(
                dst.left - outset,
                dst.top - outset,
                dst.right + outset,
                dst.bottom + outset,
                ring,
            )
        } else {
            canvas.drawRect(dst, dim)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // onTap fires only on the first touch of a gesture. Returning true keeps the rest of the
        // gesture's events coming to this view.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            onTap(index)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
