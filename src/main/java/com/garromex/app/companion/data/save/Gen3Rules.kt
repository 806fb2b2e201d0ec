package com.garromex.app.companion.data.save

/**
 * Game-specific data and formulas for one Gen 3 save format. Retail formats fall back to
 * [RetailGen3Rules]; other formats need their rules installed before use.
 */
interface Gen3Rules : SaveGameData {

    /** Every item that can be held: all non-key pockets, minus HMs and mail, deduplicated and sorted. */
    fun holdable(): List<Int> =
        BagPocket.entries
            .filter { it != BagPocket.KEY }
            .flatMap { bagItems(it) }
            .filter { !isHm(it) && !isMail(it) }
            .distinct()
            .sorted()

    /** The ability in slot [abilityNum], falling back to the first slot when it is out of range. */
    fun ability(species: Int, abilityNum: Int): Int {
        val list = abilities(species)
        // An abilityNum past either end picks slot 0. An empty ability list throws
        // IndexOutOfBoundsException.
        return list.getOrElse(abilityNum) { list[0] }
    }

    /** Gender from the species's ratio (0 male-only, 254 female-only, 255 genderless) and the personality's low byte. */
    fun gender(species: Int, personality: Long): Gen3Gender =
        when (val ratio = genderRatio(species)) {
            // The fixed ratios must be matched before the comparison, since with 254 or 255 most
            // low bytes would read as female. For example, ratio 31 with low byte 30 is female,
            // and with 31 it is male.
            0 -> Gen3Gender.MALE
            254 -> Gen3Gender.FEMALE
            255 -> Gen3Gender.GENDERLESS
            else -> if ((personality and 0xFFL) < ratio) Gen3Gender.FEMALE else Gen3Gender.MALE
        }

    /** [pocket]'s item ids. */
    fun bagItems(pocket: BagPocket): List<Int>

    /** The egg species id. */
    val eggSpecies: Int

    /** Which Gen 3 title this is. */
    val family: String

    val hiddenAbilityBit: Boolean get() = false

    /** Highest move id. */
    val lastMove: Int

    /** Size of the National Dex. */
    val nationalCount: Int get() = 386

    /** True for games whose records are stored packed. */
    val packedRecords: Boolean get() = false

    /** True for games whose records are stored plain. */
    val plainRecords: Boolean get() = false

    val tradeEvolutions: List<TradeEvolution>? get() = null

    val typeNames: Map<Int, String>? get() = null

    /** True iff [species] is in the regional dex. */
    fun inRegionalDex(species: Int): Boolean

    /** True for an HM item. */
    fun isHm(item: Int): Boolean

    /** The moves [species] can learn at [level]. */
    fun learnable(species: Int, level: Int): Set<Int>

    /** A move's type, or null when unknown. */
    fun moveType(move: Int): Int? = null

    /** Which bag pocket an item files into. */
    fun pocketOf(item: Int): BagPocket?

    /** The move a TM/HM item teaches, or null when the item isn't one. */
    fun tmHmMove(item: Int): Int?

    /** The species's type pair, or null when unknown. */
    fun types(species: Int): IntArray? = null

    companion object {
        /**
         * of() takes retailRulesLock while holding installedLock. retail() never takes
         * installedLock, so this lock order can't deadlock.
         */
        private val retailRulesLock = Any()
        private val retailRules = HashMap<Gen3SaveFormat, Gen3Rules>()
        private val installedLock = Any()
        private val installed = HashMap<Gen3SaveFormat, Gen3Rules>()

        /**
         * Emerald's cached retail rules.
         */
        val RETAIL: Gen3Rules get() = retail(Gen3SaveFormat.EMERALD)

        /** The installed rules for [format], or the retail ones; non-retail formats must be installed first. */
        fun of(format: Gen3SaveFormat): Gen3Rules =
            synchronized(installedLock) {
                // Installed rules win over retail ones, even for a retail format. A non-retail
                // format that was never installed throws IllegalStateException.
                installed[format] ?: run {
                    check(format.retail) { "${format.label}'s rules aren't loaded" }
                    retail(format)
                }
            }

        fun install(format: Gen3SaveFormat, rules: Gen3Rules) {
            synchronized(installedLock) {
                // Replaces any rules already installed for format.
                installed[format] = rules
            }
        }

        /**
         * Retail formats count as installed without taking the lock.
         */
        fun isInstalled(format: Gen3SaveFormat): Boolean =
            format.retail || synchronized(installedLock) { installed.containsKey(format) }

        /** Cached retail rules for [format]. */
        fun retail(format: Gen3SaveFormat): Gen3Rules =
            synchronized(retailRulesLock) {
                // One instance per format, built on first request and reused after that.
                retailRules.getOrPut(format) { RetailGen3Rules(format) }
            }
    }
}
