/*
 * Computes the folder listing on the IO dispatcher and publishes it as the produced state value.
 */
package com.garromex.app

import androidx.compose.runtime.ProduceStateScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<Pair<File, Long>>>.loadFolderListing(dir: File) {
    value = withContext(Dispatchers.IO) { folderListing(dir) }
}
