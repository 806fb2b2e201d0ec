package com.garromex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.garromex.app.companion.ui.PictureCodec

/** Android codec: ARGB pixel arrays and encoded image bytes both become
 *  Compose [ImageBitmap]s via [Bitmap]. */
object AndroidPictures : PictureCodec {
    /**
     * argb must hold at least width * height pixels, or createBitmap throws.
     */
    override fun fromArgb(argb: IntArray, width: Int, height: Int): ImageBitmap =
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()

    /**
     * Undecodable bytes yield null rather than an exception.
     */
    override fun decode(bytes: ByteArray): ImageBitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
