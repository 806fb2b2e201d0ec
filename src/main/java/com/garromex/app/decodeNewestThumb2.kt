/*
 * Decodes the file from newestStateThumb into a Compose ImageBitmap; yields null if there is no
 * file, decoding fails, or anything throws.
 */
package com.garromex.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun SettingsActivity.decodeNewestThumb2(): ImageBitmap? = runCatching {
    newestStateThumb()?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
}.getOrNull()
