package com.garromex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.garromex.app.companion.ui.theme.LookImportError
import com.garromex.app.companion.ui.theme.LookLimits
import com.garromex.app.companion.ui.theme.PictureKind
import com.garromex.app.companion.ui.theme.PictureMotion
import java.io.ByteArrayOutputStream

/**
 * Still-picture import for looks: read a picture from the picker, validate it (PNG/JPEG/WebP/GIF, by its bytes),
 * check its declared canvas against [LookLimits], and downscale stills for display.
 */
object LookPictures {
    /** A picked picture: the bytes to keep (scaled, or a moving picture kept whole) and whether it's motion. */
    class Picked(val bytes: ByteArray, val animated: Boolean)

    /**
     * Read [uri], validate it as a picture, and return the bytes to keep: a moving picture kept whole, or a static
     * one decoded at sampled size and re-encoded for display. With [allowAnimated] false, a GIF/WebP is treated as
     * static.
     */
    fun pick(context: Context, uri: Uri, allowAnimated: Boolean = true): Picked =
        fromBytes(context, read(context, uri, 40 * 1024 * 1024, "picture"), allowAnimated)

    /**
     * Validate raw picture bytes and return the bytes to keep: a moving picture (GIF/WebP) kept whole, or a static
     * one re-encoded for display. With [allowAnimated] false, a GIF/WebP is treated as a static picture instead of a
     * moving one.
     */
    fun fromBytes(context: Context, raw: ByteArray, allowAnimated: Boolean = true): Picked {
        /**
         * Checked before any decoding, so oversized bytes handed straight to fromBytes are
         * rejected too. 40 * 1024 * 1024 is 41,943,040 bytes.
         */
        LookLimits.checkSize(raw.size, 40 * 1024 * 1024, "picture")
        if (PictureKind.of(raw) == null) throw LookImportError("Not a picture: PNG, JPEG, WebP or GIF")

        // Declared canvas and motion detection.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        /**
         * Bounds-only decode: it reads just the header into outWidth/outHeight and allocates no
         * pixels.
         */
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        val animated = allowAnimated && PictureMotion.isAnimated(raw)

        /**
         * The canvas is checked before the motion branch, so moving pictures are bounded too.
         */
        LookLimits.checkPictureSize(bounds.outWidth, bounds.outHeight, animated)

        if (animated) {
            // Motion is never re-encoded: keep the bytes whole, under a tighter byte cap.
            LookLimits.checkSize(raw.size, 30 * 1024 * 1024, "moving picture")
            return Picked(raw, animated = true)
        }

        // Still picture: downscale to the screen and re-encode.
        return Picked(scaled(context, raw, bounds), animated = false)
    }

    /** Decode a still for display: sample to roughly the screen's longest edge, then re-encode (keeping alpha). */
    private fun scaled(context: Context, raw: ByteArray, bounds: BitmapFactory.Options): ByteArray {
        val metrics = context.resources.displayMetrics
        // The long screen edge, clamped to 1280..2560. A 1080x2400 screen gives 2400.
        val target = maxOf(metrics.widthPixels, metrics.heightPixels).coerceIn(1280, 2560)
        var sample = 1
        // Keep doubling while a halved decode would still be at least target. For 8000 px and
        // target 2400: 8000/2 = 4000 continues, 8000/4 = 2000 stops, so sample is 2.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
            ?: throw LookImportError("Not a picture: PNG, JPEG, WebP or GIF")

        // Power-of-two sampling overshoots, so this finishes the job. 4000 px times 0.6 gives
        // 2400. Scale is never above 1, so nothing is enlarged.
        val scale = target.toFloat() / maxOf(decoded.width, decoded.height)
        val scaled = if (scale < 1f) {
            // The floor of 1 keeps very thin pictures from scaling to a zero width or height.
            val w = (decoded.width * scale).toInt().coerceAtLeast(1)
            val h = (decoded.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, w, h, true)
        } else decoded

        // Alpha-safe output: PNG keeps transparency; opaque pictures go to JPEG for size.
        val format = if (scaled.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val out = ByteArrayOutputStream()
        // Quality 90 only affects JPEG. PNG is lossless and ignores it.
        scaled.compress(format, 90, out)
        return out.toByteArray()
    }

    /** Read a picked URI's bytes, checking the size limit while reading and once more at the end. */
    fun read(context: Context, uri: Uri, max: Int, what: String): ByteArray {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw LookImportError("That file couldn't be read.")
        val bytes = input.use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // Checked per chunk once past max, before the rest of the stream is read.
                if (out.size() > max) LookLimits.checkSize(out.size(), max, what)
            }
            out.toByteArray()
        }
        LookLimits.checkSize(bytes.size, max, what)
        return bytes
    }
}
