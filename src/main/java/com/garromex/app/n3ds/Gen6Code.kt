package com.garromex.app.n3ds

import java.io.File

/**
 * Reads the TM/HM move table and the item -> icon file table from the ExeFS .code of a 3DS
 * cartridge image. Results are cached per cartridge path and size.
 *
 * Pure byte search over the .code: no RAM, no save.
 *   X/Y: 105 entries (100 TM + 5 HM); OR/AS: 107 (100 TM + 7 HM); S/M: 100 TM.
 */
object Gen6Code {

    fun machineCount(family: N3dsLayout.Family): Int = when (family) {
        N3dsLayout.Family.XY -> 105
        N3dsLayout.Family.ORAS -> 107
        N3dsLayout.Family.SM -> 100
    }

    fun machineLabel(index: Int): String =
        if (index < 100) "TM" + (index + 1).toString().padStart(2, '0')
        else "HM" + (index - 99).toString().padStart(2, '0')

    /** In the .code, TM93–100 come after the HMs (and in OR/AS one more HM sits last) —
     *  reorder to TM01–100 followed by the HMs. */
    private fun ordered(raw: List<Int>, family: N3dsLayout.Family): List<Int> = when (family) {
        // X/Y raw order is TM01–92 (0–91), HM01–05 (92–96), then TM93–100 (97–104); the result
        // puts raw 97 at index 92 and HM01 at index 100.
        N3dsLayout.Family.XY -> raw.subList(0, 92) + raw.subList(97, 105) + raw.subList(92, 97)
        // OR/AS raw order is TM01–92, HM01–06 (92–97), TM93–100 (98–105), then HM07 (106), which
        // stays last at index 106.
        N3dsLayout.Family.ORAS -> raw.subList(0, 92) + raw.subList(98, 106) + raw.subList(92, 98) + raw.subList(106, 107)
        N3dsLayout.Family.SM -> raw
    }

    /** Item ID for a machine index. */
    fun machineItem(index: Int): Int = when {
        // TM item IDs fall in three separate runs, so each range has its own offset: index 0 gives
        // 328 and index 92 gives 618.
        index < 92 -> index + 328           // TM01–92
        index < 95 -> index + 526           // TM93–95
        index < 100 -> index + 595          // TM96–100
        index == 106 -> 737                 // HM07 (OR/AS only)
        else -> index + 320                 // HM01–06
    }

    class Tables(val machines: List<Int>, val itemIcons: IntArray?)

    private val cache = HashMap<String, Tables>()

    fun load(cart: File, layout: N3dsLayout, items: Int, iconFiles: Int): Tables? {
        synchronized(cache) {
            val key = "${cart.absolutePath}:${cart.length()}"
            // Any exception yields null and nothing is cached, so a later call retries. The
            // `return null` inside the lambda returns from `load` directly.
            return cache[key] ?: runCatching {
                val code = N3dsImage(cart).use { it.readExe(".code") } ?: return null
                // Fall back to decompressing the .code if the raw search finds no machine table.
                var t = find(code, layout.family, items, iconFiles)
                if (t.machines.isEmpty()) {
                    val unpacked = runCatching { N3dsImage.unpackCode(code) }.getOrNull()
                    if (unpacked != null) t = find(unpacked, layout.family, items, iconFiles)
                }
                // A result is cached even when its machine list is empty or `itemIcons` is null.
                cache[key] = t
                t
            }.getOrNull()
        }
    }

    private fun u16(b: ByteArray, i: Int): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
    /**
     * Little-endian. A set top bit gives a negative Int, which fails every range check below.
     */
    private fun u32(b: ByteArray, i: Int): Int = u16(b, i) or (u16(b, i + 2) shl 16)

    /** Find the machine move table and the item -> icon file table. Pure byte search. */
    fun find(c: ByteArray, family: N3dsLayout.Family, items: Int, iconFiles: Int): Tables {
        // 1) Find the machine move list by its known entries 2–6; every entry must be a move ID in 1..1000.
        val machineCount = machineCount(family)
        var machines: List<Int> = emptyList()
        run {
            var q = 0
            // Stepping by 2 keeps 16-bit alignment, and the bound guarantees the whole table fits
            // before it is read.
            while (q + machineCount * 2 <= c.size) {
                if (u16(c, q + 2) == 0x151 && u16(c, q + 4) == 0x1D9 && u16(c, q + 6) == 0x15B &&
                    u16(c, q + 8) == 0x2E && u16(c, q + 10) == 0x5C) {
                    val raw = List(machineCount) { u16(c, q + it * 2) }
                    if (raw.all { it in 1..1000 }) { machines = ordered(raw, family); break }
                }
                q += 2
            }
        }
        // 2) Find the item -> icon file table: 32-bit entries 1..16 read 0..15, and every entry,
        //    the first included, is below iconFiles.
        var itemIcons: IntArray? = null
        // `items > 16` keeps entries 1..16 within the `items * 4` bound the loop checks.
        if (iconFiles > 16 && items > 16) {
            var p = 0
            while (p + items * 4 <= c.size) {
                if (u32(c, p + 4) == 0 && u32(c, p + 8) == 1 && u32(c, p + 12) == 2) {
                    fun t(i: Int) = u32(c, p + i * 4)
                    val f0 = t(0)
                    if (f0 in 0 until iconFiles && (1..16).all { t(it) == it - 1 } &&
                        IntArray(items) { t(it) }.all { v -> v in 0 until iconFiles }
                    ) { itemIcons = IntArray(items) { t(it) }; break }
                }
                p += 4
            }
        }
        return Tables(machines, itemIcons)
    }
}
