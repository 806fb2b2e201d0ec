/*
 * Decodes an image file on a dedicated handler thread into an animated drawable, downscaled so its
 * longer side fits maxSide, and loops it forever by routing the drawable's scheduling callbacks to
 * that same thread. Each invalidation redraws the current frame into one of two alternating
 * bitmaps, publishes it as the shown frame and posts onFrame to the main thread, where the caller
 * reads frame(). close marks the player closed at once and tears down the drawable and thread on
 * the worker, behind work already queued. open returns null below API 28 or when setting up the
 * player throws.
 */
package com.garromex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.garromex.app.companion.ui.theme.AnimatedPicture
import com.garromex.app.companion.ui.theme.AnimatedPictureHost
import java.io.File
import okio.Path

/**
 * Plays an image file's stored animation through Android's AnimatedImageDrawable, rendering
 * each frame on a worker thread into a bitmap that Compose can show.
 */
class AndroidAnimatedPictures : AnimatedPictureHost {

    override fun open(file: Path, maxSide: Int, onFrame: () -> Unit): AnimatedPicture? {
        // ImageDecoder and AnimatedImageDrawable only exist from API 28, so older devices get no
        // player.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        // Decoding runs later on the worker, so this catches only setup failures; a file that
        // fails to decode still yields a Player whose frame() stays null.
        return runCatching { Player(File(file.toString()), maxSide, onFrame) }.getOrNull()
    }

    private class Player(file: File, maxSide: Int, private val onFrame: () -> Unit) : AnimatedPicture {

        /**
         * One thread per player; decoding, frame scheduling, rendering and teardown all run on its
         * looper.
         */
        private val thread = HandlerThread("garromex-look-anim").apply { start() }
        val worker = Handler(thread.looper)
        private val main = Handler(Looper.getMainLooper())

        private var drawable: AnimatedImageDrawable? = null

        @Volatile
        private var closed = false

        /** Double buffer: the frame being read during render() is never the one drawn into. */
        private val buffers = arrayOfNulls<Bitmap>(2)
        private var next = 0

        /**
         * Written on the worker and read through frame() on the caller's thread; volatile makes
         * the latest published bitmap visible there.
         */
        @Volatile
        private var shown: ImageBitmap? = null

        override fun frame(): ImageBitmap? = shown

        init {
            worker.post {
                runCatching {
                    val source = ImageDecoder.createSource(file)
                    val decoded = ImageDecoder.decodeDrawable(source) { decoder, info, _ ->
                        // Cap the decoded size so the longer side is at most maxSide.
                        val factor = minOf(1f, maxSide.toFloat() / maxOf(info.size.width, info.size.height))
                        // For example, 2000×1000 with maxSide 500 gives factor 0.25 and a 500×250
                        // target; images already within maxSide keep their size because the factor
                        // is capped at 1.
                        if (factor < 1f) {
                            decoder.setTargetSize(
                                (info.size.width * factor).toInt().coerceAtLeast(1),
                                (info.size.height * factor).toInt().coerceAtLeast(1),
                            )
                        }
                        // Software allocation keeps the decoded frames drawable onto the software
                        // Canvas that render() uses.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
                    }
                    // A still image decodes to some other Drawable, in which case nothing is set
                    // up and frame() stays null.
                    val animated = decoded as? AnimatedImageDrawable ?: return@post
                    animated.setBounds(
                        0,
                        0,
                        animated.intrinsicWidth,
                        animated.intrinsicHeight,
                    )
                    // The drawable advances by scheduling runnables and invalidating itself;
                    // sending both to worker keeps every frame step and render on the same thread.
                    animated.callback = object : Drawable.Callback {
                        override fun invalidateDrawable(who: Drawable) {
                            worker.post { render() }
                        }

                        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
                            worker.postAtTime(what, time)
                        }

                        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
                            worker.removeCallbacks(what)
                        }
                    }
                    animated.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    drawable = animated
                    animated.start()
                    // Renders the first frame now instead of waiting for the first invalidation.
                    render()
                }
            }
        }

        /** Rasterize the drawable's current frame to a transparent software bitmap. */
        fun render() {
            val animated = drawable ?: return
            if (closed) return
            val width = animated.intrinsicWidth.coerceAtLeast(1)
            val height = animated.intrinsicHeight.coerceAtLeast(1)
            // Drawing goes into buffers[next] while shown still points at the other buffer; a
            // buffer is reallocated only when the frame size changes.
            var bmp = buffers[next]
            if (bmp == null || bmp.width != width || bmp.height != height) {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                buffers[next] = bmp
            }
            // Clearing first stops transparent areas from keeping pixels of the previous frame
            // drawn into this buffer.
            bmp.eraseColor(Color.TRANSPARENT)
            animated.draw(Canvas(bmp))
            next = 1 - next
            shown = bmp.asImageBitmap()
            // closed is checked again on the main thread because close may run between this post
            // and its execution.
            main.post { if (!closed) onFrame() }
        }

        override fun close() {
            closed = true
            // Posting teardown queues it behind pending renders; quitSafely then lets already-due
            // messages finish before the thread stops.
            worker.post {
                drawable?.stop()
                drawable?.callback = null
                drawable = null
                thread.quitSafely()
            }
        }
    }
}
