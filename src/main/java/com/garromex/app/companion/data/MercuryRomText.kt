/*
 * Builds a HackText from tables at fixed core addresses, with no pointer to a header. Species
 * names come from 11-byte fields, with 28-byte stat records read alongside. Moves pair 13-byte
 * names with 12-byte data records. Items come from 44-byte records that must carry their own
 * index. Map section texts come through a 134-entry pointer table. Every name passes
 * readMercuryRomTextName, so unreadable entries are dropped rather than stored.
 */
package com.garromex.app.companion.data

/**
 * Decodes a fixed-width name field; null unless it has a terminator, decodes without
 * replacement characters and contains at least one letter.
 */
private fun readMercuryRomTextName(data: ByteArray, off: Int, width: Int): String? {
    // Only bytes inside the field are scanned for the 0xFF terminator, so for off 22 and width 11
    // the check covers bytes 22 through 32.
    if (!(off until off + width).any { data[it] == 0xFF.toByte() }) return null
    val name = Gen3Text.decode(data, off, width)
    return name.takeIf { '\uFFFD' !in it && it.any(Char::isLetter) }
}

fun readMercuryRomText(reader: MemoryReader): HackText {
    val species = reader.readCoreMemory(0x0941B350L, 11 * 1554)
    val speciesStats = reader.readCoreMemory(0x0976DFBCL, 28 * 1554)
    val speciesNames = LinkedHashMap<Int, String>()
    val speciesTypes = LinkedHashMap<Int, SpeciesTypes>()
    val abilities = IntArray(1554) { 0xFF }
    val eggGroups = ByteArray(1554) { -1 }
    for (s in 1 until 1554) {
        val name = readMercuryRomTextName(species, s * 11, 11) ?: continue
        speciesNames[s] = name
        val off = s * 28
        // A named species with a zero first stat byte keeps its name but gets no types, ability
        // 0xFF and egg group -1.
        if (speciesStats[off].toInt() == 0) continue // empty stat record
        speciesTypes[s] = SpeciesTypes(
            speciesStats[off + 6].toInt() and 0xFF,
            speciesStats[off + 7].toInt() and 0xFF,
        )
        abilities[s] = speciesStats[off + 16].toInt() and 0xFF
        eggGroups[s] = speciesStats[off + 19]
    }
    val names = reader.readCoreMemory(0x09D97378L, 13 * 1000)
    val data = reader.readCoreMemory(0x09E0326FL, 12 * 1000)
    val moves = buildMap {
        for (m in 1 until 1000) {
            val name = readMercuryRomTextName(names, m * 13, 13) ?: continue
            // Type comes from byte 2 and power from byte 1, so move 5 reads data[62] and data[61].
            put(m, MoveInfo(name, type = data[m * 12 + 2].toInt() and 0xFF,
                power = data[m * 12 + 1].toInt() and 0xFF))
        }
    }
    // 44-byte records; only those whose own index at +14 matches are kept.
    val entries = reader.readCoreMemory(0x087C7E00L, 750 * 44)
    val entryNames = buildMap {
        for (s in 1 until 750) {
            // Record 3 is kept only if the halfword at 3 * 44 + 14 = 146 reads 3.
            if (u16le(entries, s * 44 + 14) != s) continue
            val name = readMercuryRomTextName(entries, s * 44, 14) ?: continue
            put(s, name)
        }
    }
    // Pointer table whose entries are keyed from 88 onward.
    val pointers = reader.readCoreMemory(0x08C2B000L, 134 * 4)
    val texts = buildMap {
        for (i in 0 until 134) {
            val ptr = u32le(pointers, i*4).toLong()
            if (ptr !in 0x08000000L until 0x0A000000L) continue
            // The read stops at 48 bytes or at the end of the range, whichever comes first.
            val body = reader.readCoreMemory(ptr, minOf(48L, 0x0A000000L - ptr).toInt())
            val text = readMercuryRomTextName(body, 0, body.size) ?: continue
            // Entry 0 is stored under key 88, and entry 133 under key 221.
            put(88 + i, text)
        }
    }
    return HackText(
        species = speciesNames,
        types = speciesTypes,
        moves = moves,
        items = entryNames,
        mapSecs = texts,
        typeNames = mapOf(23 to "Fairy"),
        abilities = abilities,
        nationalDexEnabled = true,
        eggGroups = eggGroups,
    )
}
