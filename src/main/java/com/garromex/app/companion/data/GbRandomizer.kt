package com.garromex.app.companion.data

import okio.ByteString.Companion.toByteString

/**
 * The Game Boy side of the randomizer, as far as the art and world readers ask it: which cart a
 * randomized image was made from (its retail SHA-1) and the armed shuffle of the running cart.
 * The tree holds none of the Game Boy carts' randomizer sites, so [GAMES] is empty (as the code
 * declares tables it has no values for) and no image is recognised until they are found.
 */
object GbRandomizer {
    class Game(
        val title: String,
        /** SHA-1 of the untouched retail ROM. */
        val retailSha1: String,
        /** SHA-1 of a randomized ROM with every site the randomizer may write zeroed. */
        val madeSha1: String,
        /** The byte ranges the randomizer may write. */
        val sites: List<IntRange>,
    )

    /**
     * The randomized cart's shuffle, for the game it was made from: the species of each grass and
     * water slot by map number, and the parties by trainer class and number. [readShuffle] reads
     * none of them until the carts' sites are in the tree.
     */
    class Shuffle(
        val game: Game,
        val grass: Map<Int, IntArray> = emptyMap(),
        val water: Map<Int, IntArray> = emptyMap(),
        private val parties: Map<Int, List<TrainerMon>> = emptyMap(),
    ) {
        /** The party of trainer [no] of class [cls]; null where the shuffle has none. */
        fun party(cls: Int, no: Int): List<TrainerMon>? = parties[cls shl 8 or no]
    }

    val GAMES: List<Game> = emptyList()

    /** The armed shuffle of the running cart; null for none. */
    @Volatile
    var shuffle: Shuffle? = null
        private set

    fun setShuffle(s: Shuffle?) {
        shuffle = s
    }

    /** Lowercase hex SHA-1 of the whole array. */
    fun sha1(b: ByteArray): String = b.toByteString().sha1().hex()

    /** The game a randomized image was made from; null for a retail dump or an unknown image. */
    fun recognise(rom: ByteArray): Game? {
        val full = sha1(rom)
        return GAMES.firstOrNull { full != it.retailSha1 && madeHash(rom, it) == it.madeSha1 }
    }

    /**
     * The randomized copy of a retail image, or null when [rom] is no cart of [GAMES]: with none of
     * the carts' sites in the tree there is nothing to rewrite, so no image is taken.
     */
    @Suppress("UNUSED_PARAMETER")
    fun randomize(rom: ByteArray, options: RomRandomizer.Options, seed: Long): ByteArray? = null

    /** The shuffle of a randomized image; null when the image is not one. */
    fun readShuffle(rom: ByteArray): Shuffle? = recognise(rom)?.let { Shuffle(it) }

    private fun madeHash(rom: ByteArray, game: Game): String {
        val copy = rom.copyOf()
        for (range in game.sites) for (i in range) if (i in copy.indices) copy[i] = 0
        return sha1(copy)
    }
}
