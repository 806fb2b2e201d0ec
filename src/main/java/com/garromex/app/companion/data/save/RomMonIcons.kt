package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.IconTables
import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.NATIVE_EMERALD_KAIZO
import com.garromex.app.companion.data.NATIVE_EMERALD_RETAIL
import com.garromex.app.companion.data.NATIVE_FIRERED_REV0
import com.garromex.app.companion.data.NATIVE_FIRERED_REV1
import com.garromex.app.companion.data.NATIVE_ORANGE_ISLANDS
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.data.TelemetrySampler
import com.garromex.app.companion.data.decodeMonIcon
import com.garromex.app.companion.data.readFully
import com.garromex.app.companion.data.unlessUnassigned
import okio.FileHandle
import okio.FileSystem
import okio.Path

/**
 * Reads mon menu icons straight from a GBA ROM through its [IconTables]. Each species is decoded
 * with [decodeMonIcon] at most once; decoded icons and misses are both cached. Reads go through Okio.
 */
class RomMonIcons private constructor(
    private val rom: Path,
    private val tables: IconTables,
) {
    private val cache = LockedMap<Int, RomArt.Image>()
    private val missing = LockedMap<Int, Unit>()

    /** Cached icon only; never decodes. Null when unknown or not yet decoded. Never throws. */
    fun peek(species: Int): RomArt.Image? = cache.get(species)

    /** Decoded menu icon for [species], ROM-decoded at most once (misses cached too). Never throws. */
    fun get(species: Int): RomArt.Image? {
        // Non-positive species return null without being recorded as missing. A species already
        // recorded as missing is never read from the ROM again.
        if (species <= 0 || missing.contains(species)) return null
        cache.get(species)?.let { return it }

        val image = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { f ->
                decodeMonIcon(tables, species) { addr, n -> read(f, addr, n) }
            }
        }.getOrNull()
        // Any failure to open, read or decode counts as a miss, and misses are cached for the life
        // of this instance, so a read error is never retried.
        if (image == null) missing.set(species, Unit) else cache.set(species, image)
        return image
    }

    companion object {
        /** Reads [n] bytes at the GBA bus address [addr]. */
        private fun read(f: FileHandle, addr: Long, n: Int): ByteArray = f.readFully(addr - ROM_BASE, n)

        /** Icon reader for [rom]: known tables first, then tables from the ROM header, then the retail base. */
        fun forRom(rom: Path, sha1: String?, code: String?, revision: Int?): RomMonIcons? {
            // Known tables still have to pass the sample probe in open. If they fail, detection
            // falls through to the header and then the base tables.
            unlessUnassigned { knownTables(sha1, code, revision) }?.let { t -> open(rom, t)?.let { return it } }
            val base = unlessUnassigned { baseTables(code, revision) } ?: return null
            // Header tables are tried only when they differ from the base. Otherwise the same
            // tables would be probed twice.
            headerTables(rom, base)?.takeIf { it != base }?.let { t -> open(rom, t)?.let { return it } }
            return open(rom, base)
        }

        fun open(rom: Path, tables: IconTables): RomMonIcons? = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { f ->
                val fileLen = f.size()
                // File offset 0 maps to the bus address ROM_BASE. For a 16 MiB file, valid
                // pointers run from 0x08000000 to 0x08FFFFFF.
                fun inFile(ptr: Long) = ptr >= ROM_BASE && ptr - ROM_BASE < fileLen

                var ok = true
                var populated = 0
                for (dex in SAMPLES) {
                    val d = dex.toLong()
                    val iconPtr = u32(read(f, tables.monIconTable + tables.monIconStride * d, 4), 0)
                    // Empty slots do not count towards MIN_PRESENT.
                    if (iconPtr == 0L) continue          // empty slot: no menu icon
                    populated++
                    val palIdx = read(
                        f, tables.monIconPaletteIndices + tables.monPalIdxStride * d, 1
                    )[0].toInt() and tables.monPalIdxMask
                    // a populated slot needs both its icon and its palette to point inside the ROM
                    val paletteOk = when {
                        iconPtr !in ROM_BASE until ROM_BASE + fileLen -> false
                        // A per-species palette pointer table, when present, takes precedence over
                        // the palette index.
                        tables.monIconPalettes != 0L ->
                            inFile(u32(read(f, tables.monIconPalettes + d * palStride(tables), 4), 0))
                        // Each palette table entry is 8 bytes, so palIdx 2 reads the pointer at
                        // offset 16.
                        palIdx in 0..5 ->
                            inFile(u32(read(f, tables.monIconPaletteTable + palIdx * 8L, 4), 0))
                        else -> false
                    }
                    // A single populated slot with a bad icon or palette pointer rejects the whole
                    // table.
                    if (!paletteOk) { ok = false; break }
                }
                // Trust the tables only when enough sampled slots are populated.
                if (!ok || populated < MIN_PRESENT) null else RomMonIcons(rom, tables)
            }
        }.getOrNull()

        /**
         * A stride of zero or less falls back to the icon table stride.
         */
        private fun palStride(t: IconTables): Int = if (t.monIconPalStride > 0) t.monIconPalStride else t.monIconStride

        /** The [IconTables] to use for a ROM, best first. */
        fun tablesFor(sha1: String?, code: String?, revision: Int?): IconTables? =
            knownTables(sha1, code, revision) ?: baseTables(code, revision)

        /** Tables for a ROM recognised by SHA-1 or hack config, or for another known retail code;
         *  null unless they carry mon icons ([IconTables.monPresent]). */
        fun knownTables(sha1: String?, code: String?, revision: Int?): IconTables? = when (sha1) {
            "d2e3800e69e44c9649c3d9a15dc1cd12c1d90501" -> NATIVE_ORANGE_ISLANDS.iconTables
            FIRERED_REV0_SHA1 -> NATIVE_FIRERED_REV0.iconTables
            "8bac897de515f88e6ce92d0712ce2c018a394b37" -> NATIVE_ORANGE_ISLANDS.iconTables
            EMERALD_SHA1 -> NATIVE_EMERALD_RETAIL.iconTables
            "a7c4e34fafb53f2d5283eb6d43dad285c0dd40a8" -> NATIVE_EMERALD_KAIZO.iconTables
            FIRERED_REV1_SHA1 -> NATIVE_FIRERED_REV1.iconTables
            else -> TelemetrySampler.fireRedHackConfig(sha1)?.iconTables
                ?: Gen3SaveReader.hackIconTables(sha1)
                ?: run {
                    // The other-retail lookup applies only when both code and revision are known
                    // and the code is listed.
                    val cfg = if (code != null && revision != null &&
                        code in TelemetrySampler.OTHER_RETAIL_CODES)
                        TelemetrySampler.otherRetailConfig(code, revision) else null
                    cfg?.iconTables
                }
        }?.takeIf { it.monPresent }

        /** Retail tables guessed from the ROM game code and revision. */
        private fun baseTables(code: String?, revision: Int?): IconTables? = when {
            code == null || revision == null -> null
            // FireRed serials start with BPR.
            code.startsWith("BPR") -> (if (revision >= 1) NATIVE_FIRERED_REV1 else NATIVE_FIRERED_REV0).iconTables
            // BPG revisions are clamped to 0..1, so revision 2 uses revision 1. The lookup always
            // uses "BPGE" whatever the region letter.
            code.startsWith("BPG") ->
                TelemetrySampler.otherRetailConfig("BPGE", revision.coerceIn(0, 1))?.iconTables
            code.startsWith("BPE") -> NATIVE_EMERALD_RETAIL.iconTables
            else -> null
        }?.takeIf { it.monPresent }

        /** Reads three pointers at ROM offset 0x138; when all of them point inside the ROM they replace
         *  the first three table addresses of [base]. Null otherwise. */
        private fun headerTables(rom: Path, base: IconTables): IconTables? = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { f ->
                val fileLen = f.size()
                val v = read(f, ROM_BASE + 0x138, 12)
                val tbl = u32(v, 0); val p4 = u32(v, 4); val p8 = u32(v, 8)
                if (listOf(tbl, p4, p8).all { it >= ROM_BASE && it - ROM_BASE < fileLen })
                    // copy is positional. The pointer at 0x140 goes in as the second argument and
                    // the one at 0x13C as the third, which differs from the order they were read
                    // in.
                    base.copy(tbl, p8, p4) else null
            }
        }.getOrNull()

        private const val ROM_BASE = 0x0800_0000L

        // Species whose icon slots are probed; a populated (non-zero) slot means the mon has a menu icon.
        private val SAMPLES = listOf(1, 4, 7, 25, 133, 151, 152, 155, 158, 252, 255, 258, 277, 386, 387, 411)
        /**
         * At least 4 of the 16 sampled slots must be non-empty.
         */
        private const val MIN_PRESENT = 4

        // SHA-1 of retail ROM builds.
        private const val FIRERED_REV1_SHA1 = "dd5945db9b930750cb39d00c84da8571feebf417"
        private const val FIRERED_REV0_SHA1 = "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc"
        private const val EMERALD_SHA1 = "f3ae088181bf583e55daf962a92bb46f4f1d07b7"
    }
}
