package com.garromex.app.companion.data

import okio.Path

object PokemonCostumes {
    /** Party species by national number, each species once; unknown or out-of-range ones skipped. */
    fun party(tables: PokedexTables, species: List<Int>): Map<Int, String> = buildMap {
        for (s in species.distinct()) {
            val nat = runCatching { PokedexSource.nationalOf(tables, s) }.getOrNull() ?: continue
            if (nat in 1..386) put(nat, speciesName(s))
        }
    }

    /** Costume patch for [national], with the other party species that have art worn as well. */
    fun build(
        files: Path, scan: PlayerLook.Scan, own: LookChar, national: Int,
        party: Collection<Int>, known: Map<LookChar, Map<LookPart, ByteArray>>,
    ): PlayerLook.Patch? {
        val mon = MonArt.load(files, national) ?: return null
        val ownPart = { part: LookPart -> scan.data(own, part) }
        val species = party.asSequence()
            .filter { it != national }
            .mapNotNull { MonArt.load(files, it) }
            .mapNotNull { m -> PlayerLook.wearMon(own, m, ownPart) }
            .toList()
        return PlayerLook.buildMon(scan, own, mon, known, species)
    }
}
