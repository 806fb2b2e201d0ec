package com.garromex.app.companion.data

/** Randomizer-player predicate and the pure mirror of its wild-species roll. */
object WishesRandomizer {
    const val FLAG_RANDOMIZER = 0x4A0
    const val FLAG_STARTERS = 0x4A2
    const val FLAG_TRAINERS = 0x4A4
    const val FLAG_WILD = 0x4A3
    private const val EGG = 1581
    private const val NATIONAL_COUNT = 1025

    /** @return the trainer id used as the wild seed when wild randomizing is on, or null. */
    fun wildSeed(p: SaveProgress?): Long? {
        // Both the randomizer flag and the wild flag must be set.
        if (p == null || !p.flag(FLAG_RANDOMIZER) || !p.flag(FLAG_WILD)) return null
        return trainerId(p)
    }

    /**
     * The low half comes from 65552 and the high half from 65553. 0x1234 and 0xABCD give
     * 0xABCD1234.
     */
    fun trainerId(p: SaveProgress): Long =
        (p.variable(65552).toLong() and 0xffff) or
            ((p.variable(65553).toLong() and 0xffff) shl 16)

    /** @return the randomized wild species for [species] under [seed]; the original species when
     *  no drawn candidate is an available base species. */
    fun species(species: Int, seed: Long, info: SpeciesInfoView): Int {
        // Species 0 and EGG pass through unrolled.
        if (species == 0 || species == EGG) return species
        // Species times GOLDEN is Long arithmetic, masked back to 32 bits.
        var x = (seed xor (species * GOLDEN)) and 0xffff_ffffL
        x = (x xor (x ushr 13)) * PRIME1 and 0xffff_ffffL
        x = x xor (x ushr 15)
        val end = (x + SAFETY) and 0xffff_ffffL
        do {
            // The candidate is always 1..1025. For example, x = 2050 gives 1.
            val base = info.baseSpeciesOf((x % NATIONAL_COUNT).toInt() + 1)
            if (base != 0 && info.baseHp(base) != 0) return base
            x = (x + STEP) and 0xffff_ffffL
        } while (((end - x) and 0xffff_ffffL) >= STEP)
        return species
    }

    private const val GOLDEN = 2_654_435_761L
    private const val PRIME1 = 1_540_483_477L
    private const val SAFETY = 0x07bc00L
    private const val STEP = 7_919L
}
