package com.garromex.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Immutable, pre-decoded media bundle for one game. */
class LoadedMedia(
    val box: ImageBitmap?,   // 2D box art (falls back to 3D)
    val screenshot: ImageBitmap?,
    val title: ImageBitmap?,
    val wheel: ImageBitmap?,
    val fanart: ImageBitmap?,
    val cart: ImageBitmap?,
    val cover: ImageBitmap?, // artwork decoded from the cover file
    val video: File?,        // path to a video file, or null
    val info: GameMedia.Info?,
) {
    companion object {
        /**
         * Decodes every art slot for [rom]. When [manualCover] is set, a non-empty [coverFile] replaces
         * the scraped box art. [maxSide] bounds each decode.
         */
        fun load(root: File, rom: File, coverFile: File, manualCover: Boolean = false, maxSide: Int = 960): LoadedMedia {
            // The cover is decoded whenever it exists, even without manualCover, and is always
            // kept as cover.
            val pinned = coverFile.takeIf { it.isFile && it.length() > 0 }?.let { decode(it, maxSide) }
            // Order: manual cover, then 2D box, then 3D box.
            val box = pinned.takeIf { manualCover }
                ?: loadImg(root, rom, maxSide, GameMedia.Kind.BOX)
                    ?: loadImg(root, rom, maxSide, GameMedia.Kind.BOX_3D)
            return LoadedMedia(
                box = box,
                screenshot = loadImg(root, rom, maxSide, GameMedia.Kind.SCREENSHOT),
                title = loadImg(root, rom, maxSide, GameMedia.Kind.TITLE),
                wheel = loadImg(root, rom, maxSide, GameMedia.Kind.WHEEL),
                fanart = loadImg(root, rom, maxSide, GameMedia.Kind.FANART),
                cart = loadImg(root, rom, maxSide, GameMedia.Kind.CART),
                cover = pinned,
                video = GameMedia.existing(root, rom, GameMedia.Kind.VIDEO),
                info = GameMedia.info(root, rom)?.takeIf { it.found },
            )
        }

        private fun loadImg(root: File, rom: File, maxSide: Int, kind: GameMedia.Kind): ImageBitmap? =
            GameMedia.existing(root, rom, kind)?.let { decode(it, maxSide) }

        /**
         * Any exception while decoding yields null, as does an unreadable file.
         */
        private fun decode(f: File, maxSide: Int): ImageBitmap? = runCatching {
            // Read the bounds first, then decode with the smallest power-of-two sample that brings the
            // longer side down to at most 1.5 × maxSide.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            var sample = 1
            // Integer division; 4000x3000 with maxSide 960 allows 1440: 4000, 2000, then 1000
            // stops at sample 4.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide * 3 / 2) sample *= 2
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
        }.getOrNull()
    }
}
