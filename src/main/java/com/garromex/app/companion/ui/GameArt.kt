package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.kits.GameKitRegistry

/**
 * Picture cache: a picture from the active game kit wins, otherwise the ROM
 * art file is decoded once and kept. Returns null while no picture exists.
 */
object GameArt {
    private val cache = LockedMap<String, ImageBitmap>()

    /** [GameArt.get]'s synchronous cache half — no file read */
    fun peek(path: String): ImageBitmap? {
        // The kit key is tried first so a kit picture shadows ROM art cached under the bare path.
        kitKey(path)?.let { key -> cache.get(key)?.let { return it } }
        return cache.get(path)
    }

    // Kit pictures are cached under a kit-qualified key
    // ("kit:<id>:<version>:<path>") so another kit or kit version never
    // reuses a stale hit.
    private fun kitKey(path: String): String? = GameKitRegistry.active
        ?.takeIf { kit -> kit.pictures.containsKey(path.replace('/', '-')) }
        ?.let { kit -> "kit:${kit.info.id}:${kit.info.version}:$path" }

    private fun kitPicture(path: String): ImageBitmap? {
        val key = kitKey(path) ?: return null
        cache.get(key)?.let { return it }
        // Kit pictures are looked up with '/' replaced by '-', the same form kitKey tests.
        val bytes = GameKitRegistry.active?.pictures?.get(path.replace('/', '-')) ?: return null
        // A kit picture that fails to decode is not recorded as a miss, so it is decoded again on
        // each call.
        val bmp = runCatching { decodeImage(bytes) }.getOrNull() ?: return null
        cache.set(key, bmp)
        return bmp
    }

    /** [GameArt.get]'s store half, for a picture that is already decoded */
    fun put(path: String, bmp: ImageBitmap) {
        cache.set(path, bmp)
    }

    /** a miss is remembered per [RomArt.updates] generation, so an absent
     *  picture is only retried once the art generation changes */
    private val missing = LockedMap<String, Int>()
    fun get(path: String): ImageBitmap? {
        kitPicture(path)?.let { return it }
        cache.get(path)?.let { return it }
        val generation = RomArt.updates.value
        // Skip the file read while this path already missed in the current art generation.
        if (missing.get(path) == generation) return null
        val bmp = try {
            RomArt.file(path)?.let { decodeImage(it.readBytes()) }
        } catch (e: Exception) {
            null
        }
        // A decoded picture stays cached with no expiry; only misses depend on the generation.
        if (bmp == null) missing.set(path, generation) else cache.set(path, bmp)
        return bmp
    }
}
