package com.garromex.app.companion.data

/**
 * Modern Emerald (3.6+): reads the hack's type settings out of the save
 * blocks and derives species types, the type chart and the hack text
 * from them.
 */
object ModernEmerald {
    /**
     * SHA-1 of the 3.6 build these offsets and tables were taken from.
     */
    const val V3_6_SHA1 = "ab3bc012598d73dce965450df79893aeff97c834"

    // flag/data locations off saveBlock1 (trainer id off saveBlock2)
    const val CHART_OFF = 0x3DA7      // bit 0x10 = modern type chart
    const val TRAINER_ID_OFF = 0x000A // 4 bytes, u32 LE
    const val RANDOM_OFF = 0x3D9D     // bit 0x01 = Chaos, 0x20 = Randomize Types, 0x40 = Randomize Chart
    const val TYPES_OFF = 0x3DA5      // bit 0x20 = modern species types, 0x40 = Fairy types
    const val TYPE_COUNT = 19         // number of type ids, Fairy included
    /**
     * Absolute EWRAM address, not an offset into saveBlock1 like the other constants.
     */
    const val TYPE_PERMUTATION = 0x0201E0F4L // type permutation, read only when Randomize Chart is on
    const val FAIRY = 18

    private const val tries = 5

    private val lock = Any()
    private val cache = HashMap<Settings, HackText>()

    /**
     * LCG roll seeded with [value] and the trainer id; rolls in the biased
     * top range are rerolled, at most [tries] times in all.
     */
    internal fun randomSeededModulo(value: Long, modulo: Int, trainerId: Long): Int {
        val max = modulo.toLong()
        // Largest multiple of modulo within u32, so seeds below it are unbiased. For modulo 18:
        // 4294967295 % 18 = 3, so limit = 4294967292. A modulo of 0 throws ArithmeticException.
        val limit = 0xFFFF_FFFFL - 0xFFFF_FFFFL % max
        var seed = 0L
        var attempt = 0
        do {
            // One 32-bit LCG step. The new seed is fed back in, so each reroll gives a different
            // value. Masking to u32 keeps the product below 2^62, so the Long never overflows.
            seed = (((trainerId + value + seed) and 0xFFFF_FFFFL) * 0x41C6_4E6DL + 0x6073L) and 0xFFFF_FFFFL
        } while (seed >= limit && ++attempt != tries)
        return (seed % max).toInt()
    }

    data class Settings(
        /** Modern species types */
        val modernTypes: Boolean = false,
        /** Fairy type */
        val fairyTypes: Boolean = false,
        /** Modern type chart */
        val modernChart: Boolean = false,
        /** Randomize Types */
        val randomTypes: Boolean = false,
        /** Randomize Chart */
        val randomChart: Boolean = false,
        /** Chaos Mode */
        val chaos: Boolean = false,
        /** the save's trainer id, randomized species types are seeded with it */
        val trainerId: Long = 0L,
        /** type permutation for Randomize Chart, read at [TYPE_PERMUTATION] */
        val typePermutation: List<Int> = emptyList()
    )

    fun read(c: MemoryReader, cfg: NativeConfig): Settings {
        val sb1 = saveBlock1(c, cfg)
        val sb2 = saveBlock2(c, cfg)
        // both save blocks have to lie in EWRAM
        val ewram = 0x0200_0000L until 0x0204_0000L
        /**
         * Offsets are only read from inside EWRAM. Otherwise every option is reported off.
         */
        if (sb1 !in ewram || sb2 !in ewram) return Settings()
        val randomByte = c.readCoreMemory(sb1 + RANDOM_OFF, 1)[0].toInt() and 0xFF
        val typesByte = c.readCoreMemory(sb1 + TYPES_OFF, 1)[0].toInt() and 0xFF
        val chartByte = c.readCoreMemory(sb1 + CHART_OFF, 1)[0].toInt() and 0xFF

        val randomChart = (randomByte and 0x40) != 0
        val idBytes = c.readCoreMemory(sb2 + TRAINER_ID_OFF, 4)
        /**
         * Little-endian u32. For example, bytes 78 56 34 12 give 0x12345678.
         */
        val trainerId = (0..3).fold(0L) { acc, i ->
            acc or ((idBytes[i].toLong() and 0xFF) shl (i * 8))
        }
        return Settings(
            modernTypes = (typesByte and 0x20) != 0,
            fairyTypes = (typesByte and 0x40) != 0,
            modernChart = (chartByte and 0x10) != 0,
            randomTypes = (randomByte and 0x20) != 0,
            randomChart = randomChart,
            chaos = (randomByte and 0x01) != 0,
            trainerId = trainerId,
            // only read when the chart is actually randomized
            typePermutation = if (!randomChart) emptyList() else
                c.readCoreMemory(TYPE_PERMUTATION, TYPE_COUNT).map { it.toInt() and 0xFF }
        )
    }

    /**
     * Types of [species] under [s]: the first matching override table wins,
     * then Randomize Types (outside Chaos) rerolls each slot.
     */
    fun speciesTypes(species: Int, s: Settings): SpeciesTypes? {
        val types = when {
            // Order matters. A species in several tables takes the first matching one, and null is
            // returned when no table has it.
            !s.modernTypes && classicTypesModernEmerald.containsKey(species) -> classicTypesModernEmerald[species]
            !s.fairyTypes && noFairyTypesModernEmerald.containsKey(species) -> noFairyTypesModernEmerald[species]
            s.modernTypes && modernNewTypesModernEmerald.containsKey(species) -> modernNewTypesModernEmerald[species]
            else -> speciesTypesModernEmerald[species]
        } ?: return null

        // Slot and species are added to the seed, so the two slots and equal types of different
        // species roll separately.
        fun random(type: Int, slot: Int): Int =
            randomTypes[randomSeededModulo((type + slot + species).toLong(), randomTypes.size, s.trainerId)]

        // Chaos keeps the table types even when Randomize Types is set.
        if (s.randomTypes && !s.chaos) {
            return SpeciesTypes(random(types.type1, 1), random(types.type2, 2))
        }
        return types
    }

    // type ids a randomized species can get; 9 is left out
    private val randomTypes = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18)

    /**
     * Gen 6 or modern type chart, whose keys pack two type ids as `a * 100 + b`.
     * With Randomize Chart (outside Chaos) both ids are remapped through the
     * type permutation.
     */
    fun typeChart(s: Settings): Map<Int, Int> {
        val base = if (s.modernChart) typeChartModernModernEmerald else typeChartGen6ModernEmerald
        val permutation = s.typePermutation
        // A short or empty permutation leaves the chart unremapped.
        if (!s.randomChart || s.chaos || permutation.size < TYPE_COUNT) return base

        // ids outside the permutation stay as they are
        fun move(type: Int): Int = permutation.getOrElse(type) { type }
        // For example, key 1012 becomes move(10) * 100 + move(12). If two keys map to the same
        // key, associate keeps the later entry.
        return base.entries.associate { move(it.key / 100) * 100 + move(it.key % 100) to it.value }
    }

    fun text(s: Settings): HackText = synchronized(lock) {
        // Keyed by Settings equality, so equal settings always get the same instance, which isIt
        // compares by identity. One entry is kept per distinct Settings.
        cache.getOrPut(s) {
            HackText(
                speciesNamesModernEmerald,
                speciesNamesModernEmerald.keys.mapNotNull { species ->
                    speciesTypes(species, s)?.let { species to it }
                }.toMap(),
                movesModernEmerald,
                itemNamesModernEmerald,
                mapSecNamesModernEmerald,
                mapOf(FAIRY to "Fairy"),
                typeChart(s),
                genderRatiosModernEmerald,
                true,
                growthRates = growthRatesModernEmerald,
            )
        }
    }

    /** whether [h] was built by [text] */
    fun isIt(h: HackText?): Boolean =
        h != null && synchronized(lock) { cache.values.any { it === h } }
}
