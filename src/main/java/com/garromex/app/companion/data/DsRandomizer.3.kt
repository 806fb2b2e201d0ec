package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

object DsRandomizer {

    @Volatile
    var shuffle: Shuffle? = null

    // The tables below are assigned in the object's init block.

    val GAMES: List<Game>

    /** Species offsets of the classic-engine grass slots; each level sits 4 bytes before. */
    private val GRASS: List<Int>
    private val SURF: List<Int>
    private val OLD_ROD: List<Int>
    private val GOOD_ROD: List<Int>
    private val SUPER_ROD: List<Int>

    /** Start offsets of the classic-engine water tables, five 8-byte slots each. */
    private val WATER_TABLES: List<Int>

    /** Four-byte species offsets inside a classic-engine area table. */
    private val ENCOUNTER_SPECIES: List<Int>

    private fun tmMovesOf(game: Game): List<Int> =
        if (game.gen == 5) tmMovesBlack.take(95)
        else if (game.hgss) tmMovesHeartGold.take(92)
        else tmMovesPlatinum.take(92)

    /**
     * Example: base 100 gives 108, 116, 124, 132, 140.
     */
    private fun water(base: Int): List<Int> = (0 until 5).map { base + 8 + it * 8 }

    /**
     * Example: base 10, count 3 gives 12, 16, 20.
     */
    private fun hgSlots(base: Int, count: Int): List<Int> = (0 until count).map { it * 4 + base + 2 }

    /** Walk every level byte of every area. */
    private fun levelSites(gen: Int, narc: Narc, hgss: Boolean, each: (Int) -> Unit) {
        for (i in 0 until narc.size) {
            val at = narc.start(i)
            val len = narc.end(i) - at
            if (hgss) {
                // Areas shorter than 196 bytes are skipped. The 12 bytes at at + 8 through at + 19
                // are walked as level bytes.
                if (len >= 196) {
                    for (o in 0 until 12) each(at + 8 + o)
                    for (b in HG_SURF + HG_ROCK + HG_OLD_ROD + HG_GOOD_ROD + HG_SUPER_ROD) {
                        val slot = b + at
                        each(slot - 2)
                        each(slot - 1)
                    }
                }
            } else if (gen == 5) {
                // Only whole 232-byte blocks are walked; a trailing partial block is skipped. Each
                // 4-byte slot keeps its level bytes at +2 and +3, e.g. block 1 slot 0 is at + 240.
                for (d in 0 until len / 232) {
                    for (s in 0 until 56) {
                        val slot = d * 232 + at + 8 + s * 4
                        each(slot + 2)
                        each(slot + 3)
                    }
                }
            } else if (len >= 424) {
                for (strip in GRASS) each(strip + at - 4)
                for (t in WATER_TABLES) for (s in 0 until 5) {
                    each(at + t + 4 + s * 8)
                    each(at + t + 5 + s * 8)
                }
            }
        }
    }

    /** A game's areas with a species in them, each linked to the area before it. */
    private fun zoneAreas(game: Game, files: Files, narc: Narc): List<SpeciesPicker.Zone<Int>> {
        // Insertion order keeps areas in walk order, so each zone links to the previous area with
        // a species; one land slot marks the whole area land.
        val slotted = linkedMapOf<Int, Boolean>() // area -> any land slot
        val gen = game.gen
        val hgss = game.hgss
        encounterSites(gen, narc, { id, off, size ->
            val raw = if (size == 4) u32(files.enc, off) else u16(files.enc, off)
            val dex = raw and speciesMask(gen)
            // Values outside 1..speciesCount after masking are ignored, so they never create a
            // zone.
            if (dex in 1..game.speciesCount) {
                val water = habitatAt(gen, hgss, off - narc.start(id)) ==
                    SpeciesPicker.Habitat.WATER
                slotted[id] = (slotted[id] ?: false) || !water
            }
        }, hgss)
        // The first zone gets an empty link set.
        var prev: Int? = null
        return slotted.map { (id, land) ->
            val zone = SpeciesPicker.Zone(id, if (land) SpeciesPicker.Habitat.LAND
                                   else SpeciesPicker.Habitat.WATER,
                setOfNotNull(prev))
            prev = id
            zone
        }
    }

    private fun habitatAt(gen: Int, hgss: Boolean, rel: Int): SpeciesPicker.Habitat = if (hgss) {
        // HGSS: water slots first, then rock smash; everything else walking.
        when {
            rel in HG_SURF || rel in HG_OLD_ROD || rel in HG_GOOD_ROD ||
                rel in HG_SUPER_ROD || rel == 190 || rel == 192 || rel == 194 ->
                SpeciesPicker.Habitat.WATER
            rel in HG_ROCK -> SpeciesPicker.Habitat.ROCKS
            else -> SpeciesPicker.Habitat.LAND
        }
    } else if (gen == 5) {
        // BW: each 232-byte block holds 56 four-byte slots; from slot 36 on they are water.
        if (((rel - 8) % 232) / 4 >= 36) SpeciesPicker.Habitat.WATER else SpeciesPicker.Habitat.LAND
    } else {
        when {
            rel in SURF || rel in OLD_ROD || rel in GOOD_ROD || rel in SUPER_ROD ->
                SpeciesPicker.Habitat.WATER
            else -> SpeciesPicker.Habitat.LAND
        }
    }

    /** Walk every encounter slot of every area with its width. */
    private fun encounterSites(
        gen: Int,
        narc: Narc,
        each: (id: Int, off: Int, width: Int) -> Unit,
        hgss: Boolean = false,
    ) {
        for (i in 0 until narc.size) {
            val at = narc.start(i)
            val len = narc.end(i) - at
            if (hgss) {
                for (b in HGSS_SPECIES) {
                    // Slots that would run past the area's end are skipped rather than read.
                    if (b + 2 <= len) each(i, at + b, 2)
                }
            } else if (gen == 5) {
                // BW slot table: 56 species slots per 232-byte block.
                for (d in 0 until len / 232) for (s in 0..55) each(i, at + d * 232 + 8 + s * 4, 2)
            } else {
                for (b in ENCOUNTER_SPECIES) if (b + 4 <= len) each(i, at + b, 4)
            }
        }
    }

    /** Species offsets of the HGSS slots; the two level bytes sit just before each. */
    private val HG_SURF: List<Int>
    private val HG_ROCK: List<Int>
    private val HG_OLD_ROD: List<Int>
    private val HG_GOOD_ROD: List<Int>
    private val HG_SUPER_ROD: List<Int>

    /** Two-byte species offsets inside an HGSS area table. */
    private val HGSS_SPECIES: List<Int>

    /** Find the known game matching the cart's gamecode and revision. */
    private fun gameOfHeader(cart: Cart): Game? =
        GAMES.firstOrNull { it.code == cart.code && it.rev == cart.rev }

    /**
     * Identify a known game by hashing its files.
     *
     * A retail game always matches; unless [retail] is set, a made one
     * matches too. Read-only.
     */
    fun gameOf(path: Path, retail: Boolean = false): Game? = runCatching {
        // Any read or parse failure becomes null through runCatching.
        FileSystem.SYSTEM.openReadOnly(path).use { f ->
            val cart = Cart(f)
            val game = gameOfHeader(cart) ?: return@use null
            val files = Files(cart, game)
            val hash = files.hash(zeroed = false)
            if (hash == game.retailFilesSha1) return@use game
            // With retail set, only an unzeroed match is accepted.
            if (retail) return@use null
            if (files.hash(zeroed = true) == game.madeSha1) game else null
        }
    }.getOrNull()

    /**
     * Is this cartridge one the engine already shuffled?
     *
     * It must match the game's made hash and must not be the retail files.
     */
    fun recognise(path: Path): Game? = runCatching {
        FileSystem.SYSTEM.openReadOnly(path).use { f ->
            val cart = Cart(f)
            val game = gameOfHeader(cart) ?: return@use null
            val files = Files(cart, game)
            // A game with no made hash is never recognised.
            if (game.madeSha1.isEmpty()) null
            else if (files.hash(zeroed = true) == game.madeSha1 &&
                files.hash(zeroed = false) != game.retailFilesSha1
            ) game else null
        }
    }.getOrNull()
}
