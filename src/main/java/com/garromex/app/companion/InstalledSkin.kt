package com.garromex.app.companion

import com.garromex.app.companion.data.isFile

import okio.Path

// One installed skin: its id, its parsed manifest and the directory it lives in.
data class InstalledSkin(
    val id: String,
    val skin: DeltaSkin,
    val dir: Path,
) {
    // Resolves an asset name to a file inside the skin's directory. Names are
    // checked through safeName first, and anything that isn't a regular file
    // resolves as missing.
    fun file(name: String): Path? =
        DeltaSkinStore.safeName(name)?.let { dir.resolve(it) }?.takeIf { it.isFile }
}
