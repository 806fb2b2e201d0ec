/*
 * Decodes a media image in two passes: it reads the dimensions first, then decodes pixels at a
 * power-of-two sample size.
 */
package com.garromex.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlin.math.max

private const val MAX_MEDIA_IMAGE_EDGE = 1_280

// Downsample by powers of two until the longer edge drops below MAX_MEDIA_IMAGE_EDGE.
internal fun decodeMediaBitmap(file: File): ImageBitmap? = runCatching {
    // This pass reads only the width and height and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sample = 1
    // For example, a 4000-pixel edge gives 2000 ≥ 1280, so sample becomes 2, then 1000 < 1280
    // stops the loop. Unreadable bounds leave sample at 1.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_MEDIA_IMAGE_EDGE) {
        sample *= 2
    }
    // Undecodable files give null, and runCatching also turns thrown exceptions into null.
    BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sample },
    )?.asImageBitmap()
}.getOrNull()
