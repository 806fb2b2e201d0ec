package com.garromex.app

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import android.view.ViewGroup
import android.widget.ImageView

// Captures the window's current pixels with PixelCopy and shows them in an ImageView
// laid over the decor view, so the last frame stays on screen until the cover is dropped.
class LaunchCover(private val activity: Activity, private val inFront: () -> Boolean) {
    private var cover: ImageView? = null

    // Runs start once, after the capture has been attempted (or right away if it can't be).
    fun holdThen(start: () -> Unit) {
        val decor = activity.window.decorView as? ViewGroup
        // An unmeasured decor can't back a bitmap, and a cover that is already up is kept, so
        // start runs at once.
        if (cover != null || decor == null || decor.width <= 0 || decor.height <= 0) {
            start()
            return
        }
        val bitmap = runCatching {
            Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        }.getOrElse { start(); return }
        var started = false
        // The callback and the catch below both end here, so start runs at most once.
        fun go() { if (!started) { started = true; start() } }
        try {
            PixelCopy.request(activity.window, bitmap, { result ->
                if (result == PixelCopy.SUCCESS && !activity.isFinishing && cover == null) {
                    val view = ImageView(activity).apply {
                        setImageBitmap(bitmap)
                        scaleType = ImageView.ScaleType.FIT_XY
                        isClickable = true   // taps must die here, not reach our buttons
                        decor.addView(this, ViewGroup.LayoutParams(-1, -1))
                    }
                    cover = view
                    // Safety net: if nothing drops it, never trap the front door behind it.
                    decor.postDelayed({ if (inFront() && cover === view) drop() }, 3000)
                }
                // Start runs whether or not the copy succeeded or a cover was placed.
                go()
            }, Handler(activity.mainLooper))
        } catch (_: IllegalArgumentException) {
            // PixelCopy rejects a window that has no surface yet.
            go()
        }
    }

    /**
     * Posted, so removal waits until already queued work on the main thread has run.
     */
    fun dropSoon() { activity.window.decorView.post { drop() } }

    private fun drop() {
        (cover?.parent as? ViewGroup)?.removeView(cover)
        cover = null
    }
}
