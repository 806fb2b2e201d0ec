package com.garromex.app.companion.data

import okio.FileHandle
import okio.FileSystem
import okio.Path

/**
 * HeartGold-based ROM profile. Its offsets are only used once [matches]
 * confirms the header code and the build signature.
 */
object OriginHeartGold {
    // —— Offsets (byte offsets in the .nds) ——
    const val CODE = "IPKJ"
    const val SIG_OFFSET = 177980L
    const val SIG = 35459504L
    const val LAST_SPECIES = 1440
    const val LAST_NATIONAL = 1025
    const val TM01_ITEM = 328            // TMs occupy 328..419, HMs 420..427
    const val TM93_ITEM = 537            // TM93 onward occupy 537..574
    const val TM93_MOVES_OFFSET = 1064876L
    const val TM_MOVES_OFFSET = 1064952L
    const val MAP_HEADERS_OFFSET = 0xF77C4L
    const val MAP_HEADER_COUNT = 0x21C
    const val TYPE_CHART_OFFSET = 2263136L
    const val FORMS_OFFSET = 1060288L
    const val FORM_COUNT = 0x19F
    const val ICON_PALETTES_OFFSET = 1062908L
    const val V4_0_3_EN_RC8_SHA1 = "a54a647599d59ed0060dfc4375c289d6e041318a"

    class Data(
        val speciesTypes: Map<Int, SpeciesTypes>,
        val moveData: Map<Int, MoveInfo>,
        val moveCategories: Map<Int, Int>,
        val typeChart: Map<Int, Int>,
        // (species << 8) | form -> species; absent = identity.
        val forms: Map<Long, Int>,
        // Move id per machine slot, indexed as in [machine].
        val machines: IntArray,
        val wildRates: IntArray,
    ) {
        fun formSpecies(species: Int, form: Int): Int {
            if (form == 0) return species
            // Form 0 skips the lookup. Species 25 with form 1 looks up key 6401.
            return forms[(species.toLong() shl 8) or form.toLong()] ?: species
        }
    }

    /**
     * This stays null until loaded, and machine() returns null until then.
     */
    @Volatile var data: Data? = null

    fun matches(read: (Long, Int) -> ByteArray?): Boolean {
        val code = read(0x0C, 4) ?: return false
        if (code.size != 4 || code.asciiString() != CODE) return false
        val arm9 = read(0x1E, 1) ?: return false
        // The header byte at 0x1E must be zero, and the signature is read little-endian.
        if (arm9.firstOrNull() != 0.toByte()) return false
        val sig = read(SIG_OFFSET, 4) ?: return false
        return sig.size == 4 && sig.u32le(0) == SIG
    }

    fun matches(rom: Path): Boolean = try {
        FileSystem.SYSTEM.openReadOnly(rom).use { matches(it.cartReader()) }
    } catch (_: Throwable) {
        false
    }

    /**
     * Machine item → (moveId, isHm, number); null when not a TM/HM item,
     * when no data is loaded or when the move id is 0.
     */
    fun machine(itemId: Int): Triple<Int, Boolean, Int>? {
        // Reading data once means one snapshot serves the whole lookup.
        val d = data ?: return null
        val m = d.machines
        // Slots 0..91 are TM01–TM92, 92..99 are HM01–HM08 and 100..137 are TM93 onward. For
        // example, item 537 reads slot 100 and is TM93.
        return when (itemId) {
            in TM01_ITEM..419 -> Triple(m.getOrElse(itemId - TM01_ITEM) { 0 }, false, itemId - TM01_ITEM + 1)
            in 420..427 -> Triple(m.getOrElse(itemId - TM01_ITEM) { 0 }, true, itemId - 419)
            in 537..574 -> Triple(m.getOrElse(itemId - 437) { 0 }, false, itemId - 444)
            else -> null
        }.takeIf { it != null && it.first != 0 }
    }

    /**
     * Reorders the machine slots as 0..91, then 100..137, then 92..99;
     * empty when there are fewer than 138 slots.
     */
    fun dexMachines(machines: IntArray): IntArray {
        // The output lists TMs in number order, then HMs, using the slot layout that machine()
        // uses.
        if (machines.size < 138) return IntArray(0)
        return machines.copyOfRange(0, 92) + machines.copyOfRange(100, 138) +
            machines.copyOfRange(92, 100)
    }

    val typeNames: Map<Int, String> = typeNamesGlazed
}
