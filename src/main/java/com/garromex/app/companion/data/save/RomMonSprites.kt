package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gfx
import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.NATIVE_EMERALD_RETAIL
import com.garromex.app.companion.data.NATIVE_FIRERED_REV0_RETAIL
import com.garromex.app.companion.data.NATIVE_FIRERED_REV1
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.data.TelemetrySampler
import com.garromex.app.companion.data.decodeFrontSprite
import com.garromex.app.companion.data.readFully
import com.garromex.app.companion.data.unlessUnassigned
import okio.FileHandle
import okio.FileSystem
import okio.Path

/**
 * Loads front sprites straight out of the user's own ROM on demand, via
 * [decodeFrontSprite].
 *
 * IO runs on the calling thread — keep it off the main thread.
 */
class RomMonSprites private constructor(
    private val rom: Path,
    private val tables: PokedexTables,
) {
    private val cache = LockedMap<Int, RomArt.Image>()
    private val missing = LockedMap<Int, Unit>()

    /** The already-decoded frame for [species], memory cache only — never touches the ROM. */
    fun peek(species: Int): RomArt.Image? = cache.get(species)

    /** Decodes [species] on demand, memoised; null when it can't be decoded (failures are remembered). */
    operator fun get(species: Int): RomArt.Image? {
        // Nonpositive species ids never reach the ROM. Ids in `missing` return early, so a species
        // that failed once is never decoded again.
        if (species <= 0 || species in missing) return null
        cache[species]?.let { return it }
        // A fresh handle per call, closed by `use`. Any exception (short read, bad pointer, bad
        // data) becomes null and lands in `missing` below.
        val decoded = runCatching { FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            decodeFrontSprite(tables, species) { a, n -> read(f, a, n) }
        } }.getOrNull()
        if (decoded == null) {
            missing[species] = Unit
        } else {
            cache[species] = decoded
        }
        return decoded
    }

    companion object {
        /**
         * GBA cartridge ROM sits at this bus address, so table pointers are bus addresses:
         * 0x08000100 is file offset 0x100.
         */
        private const val ROM_BASE = 0x08000000L

        /** Reads [n] bytes at GBA bus address [addr] from the ROM file. */
        private fun read(f: FileHandle, addr: Long, n: Int): ByteArray =
            f.readFully(addr - ROM_BASE, n)

        /**
         * Built-in species tables for the ROM with [sha1], else for another retail
         * [code]/[revision]; null when neither is known.
         */
        fun tablesFor(sha1: String?, code: String?, revision: Int?): PokedexTables? = unlessUnassigned { when (sha1) {
            // An exact SHA-1 match wins over code/revision; the fallback is tried only for
            // unlisted hashes.
            FIRERED_REV0_SHA1 -> NATIVE_FIRERED_REV0_RETAIL.pokedex
            EMERALD_SHA1 -> NATIVE_EMERALD_RETAIL.pokedex
            FIRERED_REV1_SHA1 -> NATIVE_FIRERED_REV1.pokedex
            else -> if (code != null && revision != null && code in TelemetrySampler.OTHER_RETAIL_CODES)
                TelemetrySampler.otherRetailConfig(code, revision)?.pokedex
            else null
        } }

        /** ROM SHA-1s (lowercase) that have built-in native tables. */
        private const val FIRERED_REV0_SHA1 = "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc"
        private const val FIRERED_REV1_SHA1 = "dd5945db9b930750cb39d00c84da8571feebf417"
        private const val EMERALD_SHA1 = "f3ae088181bf583e55daf962a92bb46f4f1d07b7"

        /**
         * Opens sprite access for [rom] when [tables] point at compressed front pics
         * for a few sample species; null otherwise. Bytes load per-sprite.
         */
        fun open(rom: Path, tables: PokedexTables): RomMonSprites? = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { f ->
                val len = f.size()
                // Any metadata-read failure (truncated/short file) → not openable rather
                // than a crash; `use` closes the handle even when we throw/return null.
                val good = listOf(1, 25, 151, 277, 411).all { n ->
                    val p = Gfx.u32(read(f, tables.frontPics + n * 8L, 8), 0)
                    // The range check runs before the one-byte read, so a pointer outside the file
                    // fails the sample instead of reading elsewhere.
                    inFile(len, p) && read(f, p, 1)[0].toInt() == 16 // LZ77 header byte
                }
                // All five samples must pass; one bad entry rejects the whole table.
                if (good) RomMonSprites(rom, tables) else null
            }
        }.getOrNull()

        /**
         * Valid range is ROM_BASE until ROM_BASE + len, e.g. a 16 MiB file accepts
         * 0x08000000..0x08FFFFFF.
         */
        private fun inFile(len: Long, addr: Long) = addr >= ROM_BASE && addr - ROM_BASE < len
    }
}
