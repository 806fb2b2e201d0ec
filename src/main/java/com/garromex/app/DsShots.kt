package com.garromex.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Copies the emulator surface into bitmaps with PixelCopy and exposes the
// results as Compose state.
class DsShots(private val view: SurfaceView) {
    // Latest capture taken into the field slot and into the current slot.
    val field = mutableStateOf<ImageBitmap?>(null)
    val current = mutableStateOf<ImageBitmap?>(null)
    // The most recent capture of either kind.
    val latest = mutableStateOf<ImageBitmap?>(null)
    private var busy = false

    // Two buffers per kind, alternated after each successful copy, so an async
    // copy never writes into the bitmap that is currently being shown.
    private val fieldBufs = arrayOfNulls<Bitmap>(2)
    private val currentBufs = arrayOfNulls<Bitmap>(2)
    private var fieldNext = 0
    private var currentNext = 0

    // Starts an asynchronous copy of the surface into the field or current slot.
    // Returns false if a copy is already running or the surface isn't ready.
    // `done` runs on the main thread with the new image once the copy succeeds.
    fun capture(intoField: Boolean, full: Boolean = false,
                done: ((ImageBitmap) -> Unit)? = null): Boolean {
        // One copy runs at a time, and a zero-sized view or an invalid surface can't be copied, so
        // nothing is started.
        if (busy || view.width <= 0 || view.height <= 0 || !view.holder.surface.isValid) return false
        // Full captures keep the surface's resolution, others are taken at 1/SCALE.
        val scale = if (full) 1 else SCALE
        // Floored at 1 so halving a 1-pixel side still gives a valid bitmap size.
        val w = (view.width / scale).coerceAtLeast(1)
        val h = (view.height / scale).coerceAtLeast(1)
        val bufs = if (intoField) fieldBufs else currentBufs
        val index = if (intoField) fieldNext else currentNext
        // A buffer is reused while its size matches and replaced when the view size changes.
        val target = bufs[index].let {
            if (it == null || it.width != w || it.height != h)
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { b -> bufs[index] = b }
            else it
        }
        busy = true
        // If the request throws, busy is cleared so later captures aren't blocked.
        runCatching {
            // The callback is delivered on the main looper through handler. busy clears on every
            // result, but the slot advances only on success, so a failed copy reuses the same
            // buffer.
            PixelCopy.request(view, target, { result ->
                busy = false
                if (result != PixelCopy.SUCCESS) return@request
                val image = target.asImageBitmap()
                if (intoField) {
                    field.value = image
                    fieldNext = 1 - index
                } else {
                    current.value = image
                    currentNext = 1 - index
                }
                latest.value = image
                done?.invoke(image)
            }, handler)
        }.onFailure { busy = false }
        return true
    }

    /**
     * Clears only the shown images; buffers and the busy flag are kept.
     */
    fun reset() {
        field.value = null
        current.value = null
        latest.value = null
    }

    private companion object {
        // Downscale factor for captures that aren't full resolution.
        const val SCALE = 2
    }

    private val handler = Handler(Looper.getMainLooper())
}
