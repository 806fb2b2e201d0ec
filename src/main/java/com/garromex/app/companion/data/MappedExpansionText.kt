package com.garromex.app.companion.data

/**
 * ROM text tables of an expansion-based hack at fixed addresses.
 *
 * @param romSize the ROM size used to bound text pointers, or null to take it from the
 *   running core.
 */
class MappedExpansionText(
    private val speciesBase: Long,
    private val speciesCount: Int,
    private val movesBase: Long,
    private val moveStride: Int,
    private val moveCount: Int,
    private val itemsBase: Long,
    private val itemCount: Int,
    private val sectionsBase: Long,
    private val speciesStride: Int = 264,
    private val speciesNameOffset: Int = 44,
    private val itemStride: Int = 48,
    private val sectionCount: Int = 209,
    private val romSize: Long? = null,
) {
    /**
     * Index 0 of every table is skipped, and names that decode empty leave no entry in the maps.
     */
    fun read(reader: MemoryReader): HackText {
        val ptr = expansionTextReader(reader, romSize)
        val species = reader.readCoreMemory(speciesBase, speciesCount * speciesStride)
        val speciesNames = LinkedHashMap<Int, String>()
        val speciesTypes = LinkedHashMap<Int, SpeciesTypes>()
        // Species without a name keep ability 0xFF and egg group 0.
        val abilities = IntArray(speciesCount) { 0xFF }
        val eggGroups = ByteArray(speciesCount)
        for (s in 1 until speciesCount) {
            val o = s * speciesStride
            // The name field is 13 bytes. For example, species 2 with stride 264 reads from offset
            // 572.
            val name = Gen3Text.decode(species, o + speciesNameOffset, 13).trim()
            if (name.isEmpty()) continue
            speciesNames[s] = name
            speciesTypes[s] = SpeciesTypes(
                species[o + 6].toInt() and 0xFF,
                species[o + 7].toInt() and 0xFF,
            )
            abilities[s] = species[o + 18].toInt() and 0xFF
            eggGroups[s] = species[o + 21]
        }
        val moveTable = readExpansionMoveData(
            reader = reader,
            base = movesBase,
            stride = moveStride,
            count = moveCount,
            romSize = romSize,
        )
        val items = reader.readCoreMemory(itemsBase, itemCount * itemStride)
        val itemNames = buildMap {
            for (i in 1 until itemCount) {
                // The name pointer sits at +20 of each item record. For example, item 3 with
                // stride 48 reads at 164.
                ptr(u32le(items, i * itemStride + 20))?.let { put(i, it) }
            }
        }
        // Section records are 8 bytes each, with the text pointer in the second word.
        val sections = reader.readCoreMemory(sectionsBase, sectionCount * 8)
        val flags = buildMap {
            for (i in 0 until sectionCount) {
                ptr(u32le(sections, i * 8 + 4))?.let { put(i, it) }
            }
        }
        return HackText(
            species = speciesNames,
            types = speciesTypes,
            moves = moveTable,
            items = itemNames,
            mapSecs = flags,
            abilities = abilities,
            nationalDexEnabled = true,
            eggGroups = eggGroups,
        )
    }
}

/**
 * Resolves a ROM pointer to its terminated, non-empty text, or null when the pointer
 * falls outside the ROM or no terminator is found within 40 bytes.
 */
private fun expansionTextReader(reader: MemoryReader, romSize: Long? = null): (Long) -> String? {
    // The ROM is mapped at 0x08000000, and maxAddr is exclusive. For example, a 16 MiB ROM gives
    // 0x09000000.
    val maxAddr = 0x08000000L + (romSize ?: EmulatorCore.current.romSize())
    fun ptr(addr: Long): String? {
        if (addr !in 0x08000000L until maxAddr) return null
        // The read is capped at 40 bytes, or fewer when the text lies near the end of the ROM.
        val data = reader.readCoreMemory(addr, minOf(40L, maxAddr - addr).toInt())
        // Without a 0xFF terminator inside the window, the result is null rather than a cut-off
        // string.
        if (data.none { it == 0xFF.toByte() }) return null
        return Gen3Text.decode(data).trim().takeIf { it.isNotEmpty() }
    }
    return ::ptr
}

/**
 * Reads a move table at [base] whose records start with a name pointer and hold
 * type and power packed into the halfword at offset 10.
 */
fun readExpansionMoveData(
    reader: MemoryReader,
    base: Long,
    stride: Int,
    count: Int,
    romSize: Long? = null,
): Map<Int, MoveInfo> {
    val ptr = expansionTextReader(reader, romSize)
    val data = reader.readCoreMemory(base, count * stride)
    return buildMap {
        for (i in 1 until count) {
            // Records whose name pointer does not resolve are left out of the map.
            val name = ptr(u32le(data, i * stride)) ?: continue
            val fields = u16le(data, i * stride + 10)
            // Bits 0–4 hold the type (0–31) and bits 7–15 hold the power (0–511). For example,
            // 0x2D0C gives type 12 and power 90.
            put(i, MoveInfo(name, type = fields and 0x1F, power = fields ushr 7))
        }
    }
}

val CRESTFALL_ROM_TEXT = MappedExpansionText(
    speciesBase = 0x8A057B0L, speciesCount = 1573,
    movesBase = 0x89F66BCL, moveStride = 64, moveCount = 848,
    itemsBase = 0x89EBCBCL, itemCount = 884,
    sectionsBase = 0x8D235C4L,
)

val PETALBURG_DYNASTY_ROM_TEXT = MappedExpansionText(
    speciesBase = 0x874BC34L, speciesCount = 1574,
    movesBase = 0x872AFACL, moveStride = 68, moveCount = 849,
    itemsBase = 0x86F9188L, itemCount = 1018,
    sectionsBase = 0x8D10688L,
)

// Species records are 268 bytes with the name at +47; item records are 44 bytes.
val HEART_AND_SOUL_DE_ROM_TEXT = MappedExpansionText(
    speciesBase = 0x89C83D0L, speciesCount = 1573,
    movesBase = 0x8A2F398L, moveStride = 68, moveCount = 848,
    itemsBase = 0x89BE4B4L, itemCount = 901,
    sectionsBase = 0x8D99428L,
    speciesStride = 268, speciesNameOffset = 47, itemStride = 44,
)
