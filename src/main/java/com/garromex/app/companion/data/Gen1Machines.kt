package com.garromex.app.companion.data

/**
 * ROM addresses of the Gen 1 tables needed to read a species' TM/HM bits.
 */
class Gen1Machines(
    val technicalMachines: Long,
    val pokedexOrder: Long,
    /** Mew's base-stats row when it lies outside the table; null to use the table. */
    val mewBaseStats: Long? = null,
    val baseStats: Long = 0x383DEL,
) {
    /** The 7 TM/HM bytes of [species] (internal index), taken from the base-stats row of its Pokédex number. */
    fun learnset(g: GameCalls, species: Int): ByteArray? {
        if (species == 0) return null
        // The byte at this position is the Pokédex number. A 0, anything above 151 or a failed
        // read gives null.
        val p = g.rom(pokedexOrder + species - 1, 1)?.get(0)?.toInt()?.and(0xFF)
            ?.takeIf { it in 1..MEW } ?: return null
        // The row is baseStats + (p - 1) * 0x1C. For example, p = 4 gives baseStats + 0x54.
        val row = if (p == MEW && mewBaseStats != null) mewBaseStats else baseStats + (p - 1).toLong() * BASE_SIZE
        // The 7 TM/HM bytes begin 20 bytes into the row.
        return g.rom(row + BASE_TMHM, 7)
    }

    private companion object {
        const val BASE_SIZE = 0x1C   // size of a base-stats row
        const val BASE_TMHM = 20     // TM/HM bits' offset inside the row
        const val MEW = 151
    }
}
