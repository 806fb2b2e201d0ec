package com.garromex.app.companion.data

import okio.FileHandle
import okio.FileSystem
import okio.Path

/**
 * Proves helpers against a ROM by reading its arm9 and overlay bytes and
 * checking them against the crc32 windows recorded for its retail cart.
 */
object DsRetailCode {

    /**
     * The retail cart with [code] and [revision]; null when there is none or
     * [revision] is null.
     */
    fun cart(code: String, revision: Int?): DsRetailCart? =
        DS_RETAIL_CODE.firstOrNull {
            it.code == code && revision != null && it.revision == revision
        }

    /** The helpers whose windows all match in [rom]. */
    fun proven(rom: Path, code: String, revision: Int?): Set<DsHelper> = proof(rom, code, revision).helpers

    /**
     * The proven helpers of [rom] together with a report of what did not
     * match. Results are cached per ROM file.
     */
    fun proof(rom: Path, code: String, revision: Int?): Proof {
        // A missing cart returns before the file is opened and is not cached.
        val w = cart(code, revision)
            ?: return Proof(emptySet(), "retail code: no retail $code cart of revision $revision")
        val key = fileKey(rom)
        // The lock guards only the map, so the ROM is read outside it.
        synchronized(lock) { cache[key] }?.let { return it }
        val computed = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { proof(it, w) }
        }.getOrElse { Proof(emptySet(), "retail code: unreadable ($it)") }
        synchronized(lock) { cache[key] = computed }
        return computed
    }

    private val lock = Any()
    private val cache = HashMap<String, Proof>()

    class Proof(val helpers: Set<DsHelper>, val report: String)

    /**
     * Reads the .nds header, then each binary a window needs, and proves a
     * helper when it has windows and every one of them matches its crc.
     */
    internal fun proof(f: FileHandle, cart: DsRetailCart): Proof {
        val hdr = f.readFully(0L, 0x200)
        // binary id (>= 0 overlay, < 0 arm9) → (load address, bytes), read once per binary
        val ships = HashMap<Int, Pair<Long, ByteArray>?>()
        fun binary(binary: Int): Pair<Long, ByteArray>? = ships.getOrPut(binary) {
            // A failure reading a binary yields null, so every window in it counts as failing.
            runCatching {
                if (binary < 0) Gen5Lz.arm9(f, hdr)?.let { it.ramBase to it.bytes }
                else overlay(f, hdr, binary)
            }.getOrNull()
        }
        val proven = LinkedHashSet<DsHelper>()
        val notes = mutableListOf<String>()
        for ((helper, windows) in cart.windows) {
            val bad = windows.firstOrNull { win ->
                val (base, bytes) = binary(win.binary) ?: return@firstOrNull true
                // Window addresses are load addresses: with base 0x2000000, address 0x2004000
                // gives offset 0x4000, and the window must end within the bytes.
                val off = win.address - base
                off < 0 || off + win.length > bytes.size ||
                    crc32(bytes, off.toInt(), win.length) != win.crc
            }
            // A helper without windows is never proven; the report names only its first failing
            // window.
            if (bad == null && windows.isNotEmpty()) proven += helper
            else notes += "$helper (${bad?.let {
                val place = if (it.binary < 0) "arm9" else "overlay ${it.binary}"
                "$place at ${it.address.toString(16)}"
            } ?: "no windows"})"
        }
        val names = proven.joinToString(" ").ifEmpty { "none" }
        val changed = if (notes.isEmpty()) "" else "; changed: ${notes.joinToString(", ")}"
        return Proof(proven, "retail code: $names$changed")
    }

    /**
     * One overlay's load address and bytes (decompressed when flagged), or
     * null when the id lies outside the overlay table or the file is invalid.
     */
    private fun overlay(f: FileHandle, hdr: ByteArray, id: Int): Pair<Long, ByteArray>? {
        val fat = hdr.u32le(0x50); val fatSize = hdr.u32le(0x54)
        // Overlay table entries are 32 bytes each; id 3 needs bytes 96 to 128 to lie within the
        // table size.
        if (32L * id + 32 > fatSize) return null
        val ov = f.readFully(fat + 32L * id, 32)
        // bit 0 of the entry's last byte flags a blz-compressed overlay
        val compressed = (ov[31].toInt() and 1) != 0
        val fid = ov.u32le(24)
        val slice = f.readFully(hdr.u32le(0x48) + fid * 8, 8)
        val s = slice.u32le(0); val e = slice.u32le(4)
        // Rejects empty or reversed ranges and files over 4 MiB (4L shl 20) before reading them.
        if (e <= s || e - s > 4L shl 20) return null
        val raw = f.readFully(s, (e - s).toInt())
        val bytes = if (compressed) Gen5Lz.blz(raw) else raw
        return bytes?.let { ov.u32le(4) to it }
    }
}
