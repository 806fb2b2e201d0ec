package com.garromex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/**
 * The emulated bottom screen (256x192) as a touch surface. It draws the frame
 * [NdsBottomFrame] copies in, keeps the aspect ratio at the top of the view
 * unless [stretch] is set, and sends the absolute position under the finger as
 * the stylus. The pen is lifted on release, on cancel and when the view detaches.
 */
class NdsTouchScreenView(context: Context) : View(context) {
    /** Fill the view instead of keeping the aspect ratio. */
    var stretch = false
        set(v) { if (field == v) return; field = v; place(width, height); invalidate() }

    /**
     * Sized to the 256x192 bottom screen and refilled in place on every draw.
     */
    private val bitmap = Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888)
    /**
     * Without filtering, the scaled pixels stay sharp instead of being blurred.
     */
    private val paint = Paint().apply { isFilterBitmap = false }
    private val dst = Rect()

    init {
        CompanionColors.trackGame(this)
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); NdsBottomFrame.attach(this) }
    override fun onDetachedFromWindow() {
        NdsBottomFrame.detach(this)
        // Lift the pen so the core is not left with a touch held after the view is gone.
        MgbaCore.pkNdsTouch(false, 0, 0)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = place(w, h)

    private fun place(w: Int, h: Int) {
        if (stretch) { dst.set(0, 0, w, h); return }
        // The picture is pinned to the top of the view and centred across it. For example, a
        // 1000x500 view gives z = min(3.906, 2.604) = 2.604, a 666x500 picture and off = 167.
        val z = minOf(w / 256f, h / 192f)
        val tw = (256f * z).toInt()
        val off = (w - tw) / 2
        dst.set(off, 0, off + tw, (192f * z).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        NdsBottomFrame.copyInto(bitmap)
        canvas.drawBitmap(bitmap, null, dst, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before the first layout dst is empty, and its zero width would break the mapping below.
        if (dst.isEmpty) return false
        // While the frame is held, lift the pen and keep the event.
        if (NdsBottomFrame.held) {
            MgbaCore.pkNdsTouch(false, 0, 0)
            return true
        }
        val x = ((event.x - dst.left) * 256 / dst.width()).toInt()
        val y = ((event.y - dst.top) * 192 / dst.height()).toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // A finger dragged off the picture lifts the pen instead of being clamped to the
                // edge.
                val inside = x in 0 until 256 && y in 0 until 192
                MgbaCore.pkNdsTouch(inside, x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                MgbaCore.pkNdsTouch(false, 0, 0)
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }
}
