package com.garromex.app.companion.data

/**
 * A Kotlin object has one instance per process, so the cached shuffle and the lists set in its
 * initializer are shared by every caller.
 */
object DsRandomizer {

    class StarterScripts(val path: String, val sites: List<StarterSite>)

    private const val GEN5_BLOCK = 0xE8
    private const val GEN5_SLOTS = 0x38
    private const val HG_NIGHT_FISH = 0xC0
    /**
     * Holds the same value as HG_NIGHT_FISH, but is public so code outside this object can read
     * it.
     */
    const val HG_NIGHT_FISH_OFFSET = 0xC0
    private const val LEAF_STONE = 85
    private const val STRUGGLE = 0xA5
    private const val THUNDER_STONE = 83

    /** Cached shuffle state. */
    @Volatile private var shuffle: Shuffle? = null

    // Assigned in the object's initializer.
    private val DS_STONES: List<Int>
    private val DS_HELD: List<Int>
    private val B2W2_STARTERS: StarterScripts
    private val BW_STARTERS: StarterScripts
    private val GAMES: List<Game>
    private val LEGENDARY: Set<Int>
    private val GRASS: List<Int>
    private val TIMED: List<Int>
    private val SURF: List<Int>
    private val OLD_ROD: List<Int>
    private val GOOD_ROD: List<Int>
    private val SUPER_ROD: List<Int>
    private val ENCOUNTER_SPECIES: List<Int>
    private val WATER_TABLES: List<Int>
    private val HG_MORNING: List<Int>
    private val HG_DAY: List<Int>
    private val HG_NIGHT: List<Int>
    private val HG_SURF: List<Int>
    private val HG_ROCK: List<Int>
    private val HG_OLD_ROD: List<Int>
    private val HG_GOOD_ROD: List<Int>
    private val HG_SUPER_ROD: List<Int>
    private val HGSS_SPECIES: List<Int>
}
