/*
 * Keeps a private copy of a 256×192 frame at 4 bytes per pixel, taken from a bound source buffer,
 * and asks the attached views to redraw when it changes. bind or unbind switches the source, and
 * publish copies it when it differs from the copy and no hold is set. blank records whether
 * sampled points all match the first pixel. snapshot and copyInto read the copy under the same
 * lock that publish writes it under.
 */
package com.garromex.app

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import java.nio.ByteBuffer
import java.nio.LongBuffer
import java.util.concurrent.CopyOnWriteArrayList

object NdsBottomFrame {
    const val W = 256
    const val H = 192

    private val pixels = ByteBuffer.allocateDirect(W * H * 4)
    /**
     * A long view of the copy lets sameAsShown compare 8 bytes at a time, which is 24576 words per
     * frame.
     */
    private val pixelWords = pixels.duplicate().asLongBuffer()
    private val lock = Any()
    private var fresh = false
    private val views = CopyOnWriteArrayList<NdsTouchScreenView>()

    private var source: ByteBuffer? = null
    private var sourceWords: LongBuffer? = null

    @Volatile var held = false

    @Volatile
    var blank = false
        private set

    fun bind(buffer: ByteBuffer?) = synchronized(lock) {
        source = buffer
        sourceWords = buffer?.duplicate()?.asLongBuffer()
        fresh = false
        held = false
    }

    fun unbind() = synchronized(lock) {
        source = null
        sourceWords = null
        fresh = false
        held = false
    }

    /**
     * Because bind clears fresh, the first publish after binding copies without comparing. Views
     * are notified outside the lock.
     */
    fun publish() {
        if (held) return
        synchronized(lock) {
            val current = source ?: return
            if (fresh && sameAsShown()) return
            fresh = true
            current.rewind()
            pixels.clear()
            pixels.put(current)
            blank = isOneColour()
        }
        for (view in views) view.postInvalidateOnAnimation()
    }

    private fun sameAsShown(): Boolean {
        val shown = sourceWords ?: return false
        val words = pixelWords
        for (w in 0 until words.capacity()) {
            if (shown.get(w) != words.get(w)) return false
        }
        return true
    }

    /**
     * Samples the centre of each cell in a 16×12 grid, 192 points. For example, cell (0,0) is at
     * byte offset (8*256+8)*4 = 8224, and the last cell is at (184*256+248)*4 = 189408.
     */
    private fun isOneColour(): Boolean {
        val first = pixels.getInt(0)
        for (ty in 0 until 12) for (tx in 0 until 16) {
            val off = ((ty * H / 12 + 8) * W + tx * W / 16 + 8) * 4
            if (pixels.getInt(off) != first) return false
        }
        return true
    }

    fun snapshot(): Bitmap {
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        copyInto(bitmap)
        return bitmap
    }

    /**
     * Rewinds the copy under the lock so a concurrent publish cannot move its position during the
     * read.
     */
    internal fun copyInto(bitmap: Bitmap) = synchronized(lock) {
        pixels.rewind()
        bitmap.copyPixelsFromBuffer(pixels)
    }

    internal fun attach(v: NdsTouchScreenView) = views.add(v)
    internal fun detach(v: NdsTouchScreenView) = views.remove(v)

    fun content(context: Context): View = android.widget.FrameLayout(context).apply {
        setBackgroundColor(0xFF000000.toInt())
        addView(NdsTouchScreenView(context),
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
    }
}
