package com.garromex.app.companion.data

/**
 * SpeciesInfo fields read from the cart in one bulk pass over the species table.
 *
 * - [baseHp] per-species base HP (+0x00).
 * - [natDex] per-species National Dex number (+0x3C).
 * - [formTableFirst] per-species first entry of the form species table (+0xA4), 0 = none.
 */
class SpeciesInfoView(
    private val baseHp: IntArray,
    private val natDex: IntArray,
    private val formTableFirst: IntArray,
) {
    /** Per-species base HP, or 0 for an out-of-range species. */
    fun baseHp(species: Int): Int = if (species in baseHp.indices) baseHp[species] else 0

    /** National Dex number → species id: the first species with that national number, or the
     *  first entry of its form table when it has one. 0 when no species matches. */
    fun baseSpeciesOf(national: Int): Int {
        // Slot 0 is never matched; the lowest species id with that national number wins.
        for (i in 1 until natDex.size) {
            if (natDex[i] == national) {
                // A species with zero base HP is returned as-is, without consulting its form
                // table.
                if (baseHp[i] == 0) return i
                return formTableFirst[i].takeIf { it != 0 } ?: i
            }
        }
        return 0
    }

    companion object {
        /** One bulk read of [count] records at [stride] from [base]; form table pointers are
         *  dereferenced with 2-byte [rd] reads when they point into ROM. */
        fun read(base: Long, count: Int, stride: Int, rd: (Long, Int) -> ByteArray): SpeciesInfoView {
            // Offsets read below, up to +164, must fit within stride.
            val blob = rd(base, count * stride)

            val baseHp = IntArray(count) { blob[it * stride].toInt() and 0xFF }
            val natDex = IntArray(count) { u16le(blob, it * stride + 60) }
            val formTableFirst = IntArray(count) { i ->
                val p = u32le(blob, i * stride + 164)
                // Pointers outside ROM give 0, so baseSpeciesOf falls back to the species itself.
                if (i == 0 || !Gfx.inRom(p)) 0 else u16le(rd(p, 2), 0)  // slot 0 is skipped
            }
            return SpeciesInfoView(baseHp, natDex, formTableFirst)
        }
    }
}
