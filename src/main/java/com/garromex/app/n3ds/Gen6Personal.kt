package com.garromex.app.n3ds

import java.io.File

/**
 * 3DS gen 6 'Personal' archive → per-species base stats + types.
 *
 * Reads each record out of the Personal GARC and takes fixed-offset fields;
 * results are cached per cart file and size.
 */
object Gen6Personal {
    /**
     * Holds only the [type1, type2] pair per record, keyed like infoCache by path and file length.
     */
    private val cache = HashMap<String, List<IntArray>>()

    /** Decoded Personal record (only the fields needed for stats/types/routes). */
    class Info(
        val stats: IntArray,
        val type1: Int,
        val type2: Int,
        val growth: Int,        // growth-rate index
        /** Three ability slots (ability id per slot). */
        val abilities: IntArray,
        /** Index of this species' first alternate-form record, each further form
         *  in the next consecutive record. 0 = none. */
        val formStats: Int,
        /** Forms including the base (byte 0x20). */
        val formCount: Int,
        /** TM/HM compatibility bits. */
        val machines: ByteArray = ByteArray(0),
        /** Height in centimetres and weight in hectograms. */
        val heightCm: Int = 0,
        val weightHg: Int = 0,
    )

    fun load(cart: File, layout: N3dsLayout = N3dsLayout.XY): List<IntArray>? = synchronized(cache) {
        val key = "${cart.absolutePath}:${cart.length()}"
        // A null from info() is never stored, so an unreadable cart is read again on the next
        // call.
        cache[key] ?: info(cart, layout)?.map { intArrayOf(it.type1, it.type2) }?.also { cache[key] = it }
    }

    private val infoCache = HashMap<String, List<Info>>()

    fun info(cart: File, layout: N3dsLayout = N3dsLayout.XY): List<Info>? {
        synchronized(infoCache) {
            val key = "${cart.absolutePath}:${cart.length()}"
            // Any exception while reading or parsing the archive yields null, and null is not
            // cached.
            return infoCache[key] ?: runCatching {
                RomFs(cart).use { rom ->
                    rom.read(layout.personalPath)?.let { Gen6Text.garcFiles(it).map(::parse) }
                }
            }.getOrNull()?.also { infoCache[key] = it }
        }
    }

    // fixed-offset fields of one record; bytes past the end read as 0
    private fun parse(f: ByteArray): Info {
        // Masking turns the signed byte into 0..255; an index past the end reads as 0, so short
        // records still parse.
        fun u8(i: Int) = (f.getOrElse(i) { 0 }.toInt()) and 0xFF
        val forms = u8(0x20)
        // Little-endian u16, e.g. bytes 0x2D, 0x03 give 0x032D = 813.
        val formBase = u8(0x1C) or (u8(0x1D) shl 8)
        return Info(
            stats = IntArray(6) { u8(it) }, type1 = u8(6), type2 = u8(7), growth = u8(0x15),
            abilities = IntArray(3) { u8(0x18 + it) }, formStats = formBase, formCount = forms,
            machines = ByteArray(16) { u8(0x28 + it).toByte() },
            heightCm = u8(0x24) or (u8(0x25) shl 8), weightHg = u8(0x26) or (u8(0x27) shl 8),
        )
    }

    /** Display index for a monster+form: a form with its own stat record when it has
     *  one, otherwise its base species. `formStats` + (form - 1) holds the record. */
    fun index(info: List<Info>?, species: Int, form: Int): Int {
        val p = info?.getOrNull(species) ?: return species
        // Form 0, a form at or past formCount, or formStats 0 all fall back to the species.
        if (form !in 1 until p.formCount || p.formStats == 0) return species
        // For example, formStats 800 and form 2 give record 801.
        return p.formStats + (form - 1)
    }
}
