package com.garromex.app.companion.data

/**
 * Decodes a block of 3rd-gen encoded names. An entry counts as usable when it is not empty,
 * holds no unknown character, is not a bare '-' and is not made of '?' only.
 */
private fun readQuetzalGermanTextNames(
    reader: MemoryReader,
    address: Long,
    entrySize: Int,
    entryCount: Int,
): Map<Int, String> {
    val data = reader.readCoreMemory(address, entrySize * entryCount)
    val names = mutableMapOf<Int, String>()
    // Id 0 is never read, so only ids 1 until entryCount can appear in the result.
    for (id in 1 until entryCount) {
        val name = Gen3Text.decode(data, id * entrySize, entrySize)
        if (name.isNotEmpty() && '\uFFFD' !in name && name != "-" &&
            name.any { it != '?' }) names[id] = name
    }
    return names
}

/**
 * Current names straight from Quetzal's text tables, on top of the compiled-in defaults.
 */
fun readQuetzalGermanText(reader: MemoryReader): QuetzalGermanText {
    // Table names override defaults with the same id; unusable entries keep the default.
    val species = speciesNamesQuetzal + readQuetzalGermanTextNames(reader, 0x85181BCL, 13, 1529)
    val moveTexts = readQuetzalGermanTextNames(reader, 0x8521D06L, 17, 849)
    // Only ids in moveDataQuetzal are kept; a table name alone never adds a move.
    val moves = moveDataQuetzal.mapValues { (id, info) ->
        moveTexts[id]?.let { info.copy(name = it) } ?: info
    }
    val items = getItemNamesQuetzal() + readQuetzalGermanTextNames(reader, 0x91EFDC4L, 20, 890)
    return QuetzalGermanText(species, moves, items)
}
