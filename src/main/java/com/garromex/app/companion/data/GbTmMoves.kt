/*
 * Maps TM item ids to the move ids they teach, and to move names, for the active game. Gen 1 games
 * parse each description line and match the name against that game's move data, caching the result
 * per description table. Gen 2 games read one byte per TM item from the ROM. Other games get an
 * empty map.
 */
package com.garromex.app.companion.data

// Which moves the TM items teach. Gen 1 names them in the TM description
// text; Gen 2 lists their move ids in a ROM table.
object GbTmMoves {
    // Move ids are resolved once per description table.
    private val gen1Cache = LockedMap<Map<Int, String>, Map<Int, Int>>()

    /**
     * Any failure while reading the ids yields an empty map instead of an exception.
     */
    fun names(): Map<Int, String> = runCatching { ids() }.getOrElse { emptyMap() }
        .mapValues { lookupMove(it.value).name }

    fun ids(): Map<Int, Int> = when {
        isGen1(activeGame) -> gen1()
        isGen2(activeGame) -> gen2()
        else -> emptyMap()
    }

    private fun gen1(): Map<Int, Int> {
        val (desc, data) = when {
            activeGame.isPureRgb() -> tmDescriptionsPureRgb to moveDataPureRgb
            activeGame == GameKind.BROWN -> tmDescriptionsBrown to moveDataBrown
            activeGame == GameKind.YELLOW_LEGACY -> tmDescriptionsYellowLegacy to moveDataYellowLegacy
            else -> tmDescriptionsYellow to moveDataYellow
        }
        gen1Cache[desc]?.let { return it }
        // If another caller stored a map for this table first, that stored map is returned.
        return gen1Ids(desc, data).let { gen1Cache.putIfAbsent(desc, it) ?: it }
    }

    internal fun gen1Ids(text: Map<Int, String>, moves: Map<Int, MoveInfo>): Map<Int, Int> {
        val byName = text.values.mapNotNull { line ->
            val name = line.removePrefix("Teaches ").substringBefore(" to a ")
            // When several moves share the name, the lowest id wins; names with no matching move
            // are dropped.
            moves.entries.filter { it.value.name == name }.minOfOrNull { it.key }?.let { name to it }
        }.toMap()
        return text.mapNotNull { (item, line) ->
            val name = line.removePrefix("Teaches ").substringBefore(" to a ")
            byName[name]?.let { item to it }
        }.toMap()
    }

    private fun gen2(): Map<Int, Int> {
        val tables = activeGen2.pokedex ?: return emptyMap()
        val g2 = tables.gen2 ?: return emptyMap()
        val rom = Gen1Dex.rom ?: return emptyMap()
        val base = g2.polished?.let { (it[24] shr 16) to (it[24] and 0xFFFF) } ?: g2.tmHmMoves
        val (bank, addr) = base
        // Turns a banked address into a file offset, e.g. bank 2 at 0x4A00 gives 0x4A00 - 0x4000 +
        // 0x8000 = 0x8A00.
        val disk = if (bank != 0) addr - 0x4000 + bank * 0x4000 else addr
        return g2.tmItems.withIndex().mapNotNull { (i, item) ->
            val id = rom.getOrNull(i + disk)?.toInt()?.and(0xFF) ?: return@mapNotNull null
            if (id == 0) null else item to id
        }.toMap()
    }
}
