package com.garromex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import com.garromex.app.overlay.OverlayGeometry
import com.garromex.app.overlay.OverlayImage
import com.garromex.app.overlay.OverlayPlacement

/** Where overlay [img] lands in a [viewW]x[viewH] view showing a
    [gameW]x[gameH] game frame, laid out by [OverlayGeometry.layout]. */
internal fun placement(
  img: OverlayImage,
  viewW: Int,
  viewH: Int,
  gameW: Int,
  gameH: Int,
  stretch: Boolean,
): OverlayPlacement = OverlayGeometry.layout(
  viewW, viewH, img.bitmap.width, img.bitmap.height,
  img.window, gameW, gameH, stretch, img.scale,
)

/**
 * The game picture: a surface that each frame of the core is drawn into, scaled to the largest
 * whole fit of the view (or stretched) and centred on black. It takes key focus for the game.
 */
class EmulatorView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {
    @Volatile private var ready = false
    private var pixels = IntArray(0)
    private var frame: Bitmap? = null
    private val target = Rect()
    private val wideTarget = RectF()
    private val paint = Paint()

    /** The frames drawn onto the surface so far. */
    @Volatile var shown = 0L
        private set

    /** Fills the view instead of keeping the game's shape. */
    @Volatile var stretch = false

    init {
        holder.addCallback(this)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) { ready = true }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) { ready = false }

    /**
     * Draws the core's current frame ([buffer], [width]x[height] ARGB words), or EXPAND's wide frame where the camera's
     * [window] places it; runs on the emulator thread.
     */
    fun present(width: Int, height: Int, buffer: ByteBuffer, window: WideCamera.Window? = null) {
        if (!ready || width <= 0 || height <= 0) return
        val bmp = frame?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                frame = it
                pixels = IntArray(width * height)
            }
        val words = buffer.order(ByteOrder.nativeOrder()).asIntBuffer()
        words.get(pixels, 0, minOf(pixels.size, words.remaining()))
        bmp.setPixels(pixels, 0, width, 0, 0, width, height)
        val canvas = runCatching { holder.lockCanvas() }.getOrNull() ?: return
        try {
            canvas.drawColor(Color.BLACK)
            if (window != null) {
                // The window's pixels at the camera's scale, from its offset (the sub-pixel rest of its crop).
                wideTarget.set(window.offX, window.offY, window.offX + width * window.scale, window.offY + height * window.scale)
                canvas.drawBitmap(bmp, null, wideTarget, paint)
            } else {
                fit(canvas.width, canvas.height, width, height)
                canvas.drawBitmap(bmp, null, target, paint)
            }
        } finally {
            holder.unlockCanvasAndPost(canvas)
        }
        shown++
    }

    private fun fit(viewW: Int, viewH: Int, gameW: Int, gameH: Int) {
        if (stretch) {
            target.set(0, 0, viewW, viewH)
            return
        }
        // Whole multiples keep the pixels square; below 1x the picture is scaled down to fit.
        val exact = minOf(viewW.toFloat() / gameW, viewH.toFloat() / gameH)
        val scale = if (exact >= 1f) floor(exact) else exact
        val w = (gameW * scale).toInt()
        val h = (gameH * scale).toInt()
        target.set((viewW - w) / 2, (viewH - h) / 2, (viewW + w) / 2, (viewH + h) / 2)
    }
}
