package com.garromex.app

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

/** Decodes cover art from disk; null if it can't be decoded. */
private suspend fun loadCover(f: File): ImageBitmap? = runCatching {
  // decodeFile gives null for undecodable files; runCatching turns thrown errors into null.
  BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap()
}.getOrNull()
