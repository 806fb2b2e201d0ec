package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path
import okio.use

object DsRandomizer {

    private val GRASS: List<Int>
    private val TIMED: List<Int>
    private val SURF: List<Int>
    private val OLD_ROD: List<Int>
    private val GOOD_ROD: List<Int>
    private val SUPER_ROD: List<Int>
    private val HG_MORNING: List<Int>
    private val HG_DAY: List<Int>
    private val HG_NIGHT: List<Int>
    private val HG_SURF: List<Int>
    private val HG_ROCK: List<Int>
    private val HG_OLD_ROD: List<Int>
    private val HG_GOOD_ROD: List<Int>
    private val HG_SUPER_ROD: List<Int>

    /** Starter species stored in an overlay, each entry [width] bytes wide (2 or 4). */
    class PackedStarters(
        val arm9Offset: Int?,
        val overlay: Int,
        val overlayOffset: Int,
        val width: Int = 4,
    )

    /** Reads everything the companion shows about a cart; null if the header isn't a known game. */
    internal fun view(path: Path): CartView? = FileSystem.SYSTEM.openReadOnly(path).use { handle ->
        val cart = Cart(handle)
        val game = gameOfHeader(cart) ?: return@use null
        val files = Files(cart, game)

        // Insertion order is kept, so wild.values follows the order in which members were first
        // seen.
        val wild = LinkedHashMap<Int, MutableList<Int>>()
        encounterSites(game.gen, Narc(files.enc), { member, at, width ->
            val species = (if (width == 4) u32(files.enc, at) else u16(files.enc, at)) and speciesMask(game.gen)
            if (species in 1..game.speciesCount) wild.getOrPut(member) { ArrayList() }.add(species)
        }, game.hgss)

        val trainerMons = ArrayList<Pair<Int, Int>>()
        val bosses = ArrayList<String?>()
        val rivals = ArrayList<Boolean>()
        files.trainerMonsOf(Narc(files.parties)) { trainer, at, _ ->
            val species = u16(files.parties, at + 4)
            // The level byte is read unsigned, so 0x80 and above stay positive.
            trainerMons.add((speciesMask(game.gen) and species) to (files.parties[at + 2].toInt() and 0xff))
            val trainerClass = files.trainerClass(trainer)
            val name = trainerClass.toString()
            // Every party member adds one entry to trainerMons, bosses and rivals, so the three
            // lists line up by index. Bosses holds null for classes not in bossClasses.
            bosses.add(if (!game.bossClasses.contains(trainerClass)) null else name)
            rivals.add(game.rivalClasses.contains(trainerClass))
        }

        val encounters = Narc(files.enc)
        val levels = ArrayList<Int>()
        levelSites(game.gen, encounters, game.hgss) { at ->
            levels.add(files.enc[at].toInt() and 0xff)
        }

        val water = ArrayList<Int>()
        encounterSites(game.gen, encounters, { member, at, width ->
            val species = (if (width == 4) u32(files.enc, at) else u16(files.enc, at)) and speciesMask(game.gen)
            if (species in 1..game.speciesCount &&
                habitatAt(game.gen, game.hgss, at - encounters.start(member)) == SpeciesPicker.Habitat.WATER
            ) {
                water.add(species)
            }
        }, game.hgss)

        val packed = game.packedStarters
        // Packed starters win over starterOffsets. When the game has them, packedOverlay must be
        // present. A width of 2 steps by 2 bytes per starter, and any other width steps by 4.
        val starters = if (packed != null) {
            (0 until 3).map { i ->
                if (packed.width == 2) {
                    u16(files.packedOverlay!!, packed.overlayOffset + i * 2)
                } else {
                    u32(files.packedOverlay!!, packed.overlayOffset + i * 4)
                }
            }
        } else {
            game.starterOffsets.map { u32(files.overlay, it) }
        }

        val personal = Narc(files.personal)

        // Each triple is (species, the u16 four bytes before the target, the u16 target), once per
        // target the walk reports.
        val evolutions = ArrayList<Triple<Int, Int, Int>>()
        files.evolutionTargets(files.evo) { species, at ->
            evolutions.add(Triple(species, u16(files.evo, at - 4), u16(files.evo, at)))
        }

        // Ability slots per species: three in gen 5, two before; keyed from species 1.
        val abilities = LinkedHashMap<Int, MutableList<Int>>()
        val perSpecies = if (game.gen == 5) 3 else 2
        val sites = ArrayList<Int>()
        files.abilitySites(files.personal) { sites.add(it) }
        // Sites are grouped in reading order, one group per species from 1. If the count isn't a
        // multiple of perSpecies, the last group comes out short.
        sites.chunked(perSpecies).forEachIndexed { index, chunk ->
            abilities[index + 1] = chunk.map { files.personal[it].toInt() and 0xff }.toMutableList()
        }

        // Wild species grouped by "member:water" / "member:land".
        val byHabitat = LinkedHashMap<String, MutableList<Int>>()
        encounterSites(game.gen, encounters, { member, at, width ->
            val species = (if (width == 4) u32(files.enc, at) else u16(files.enc, at)) and speciesMask(game.gen)
            val isWater =
                habitatAt(game.gen, game.hgss, at - encounters.start(member)) == SpeciesPicker.Habitat.WATER
            if (species in 1..game.speciesCount) {
                // Keys look like "3:water" or "3:land".
                byHabitat.getOrPut("$member:${if (isWater) "water" else "land"}") { ArrayList() }.add(species)
            }
        }, game.hgss)

        CartView(
            wild.values.toList(),
            trainerMons,
            { species: Int ->
                if (species in 1..game.speciesCount) {
                    val row = personal.member(species)
                    // A set, so equal bytes at 6 and 7 give a single entry.
                    setOf(row[6].toInt() and 0xff, row[7].toInt() and 0xff)
                } else {
                    emptySet()
                }
            },
            evolutions,
            abilities,
            levels,
            water,
            bosses,
            rivals,
            starters,
            byHabitat,
        )
    }

    /** Species of each static/gift encounter; empty if the game has no such file. */
    internal fun giftSpecies(path: Path): List<List<Int>>? = FileSystem.SYSTEM.openReadOnly(path).use { handle ->
        val cart = Cart(handle)
        val game = gameOfHeader(cart) ?: return@use null
        val files = Files(cart, game)
        // An empty list means a known game with no such file; null means the header matched no
        // game.
        val balls = files.balls ?: return@use emptyList()
        files.statics(balls).map { offsets -> offsets.map { u16(balls, it) } }
    }

    internal fun ballItems(path: Path): Map<Int, Int>? = FileSystem.SYSTEM.openReadOnly(path).use { handle ->
        val cart = Cart(handle)
        val game = gameOfHeader(cart)
        if (game == null) null else ballItems(cart, game, Files(cart, game))
    }

    internal fun grassOffset(slot: Int): Int = GRASS[slot]

    /**
     * The day entries start at index 2, so slot 2 here reads the same entry as nightOffset(0).
     */
    internal fun dayOffset(slot: Int): Int = TIMED[slot + 2]

    internal fun nightOffset(slot: Int): Int = TIMED[slot + 4]

    internal fun surfOffset(slot: Int): Int = SURF[slot]

    /**
     * Rod 0, 1 and 2 pick the old, good and super tables.
     */
    internal fun rodOffset(rod: Int, slot: Int): Int = listOf(OLD_ROD, GOOD_ROD, SUPER_ROD)[rod][slot]

    /**
     * Time 0, 1 and 2 pick the morning, day and night tables.
     */
    internal fun hgGrassOffset(time: Int, slot: Int): Int = listOf(HG_MORNING, HG_DAY, HG_NIGHT)[time][slot]

    internal fun hgSurfOffset(slot: Int): Int = HG_SURF[slot]

    internal fun hgRockOffset(slot: Int): Int = HG_ROCK[slot]

    internal fun hgRodOffset(rod: Int, slot: Int): Int = listOf(HG_OLD_ROD, HG_GOOD_ROD, HG_SUPER_ROD)[rod][slot]

    /** The cart's hash as is and with the zeroed form. */
    internal fun hashes(path: Path): Pair<String, String>? = FileSystem.SYSTEM.openReadOnly(path).use { handle ->
        val cart = Cart(handle)
        val game = gameOfHeader(cart)
        if (game == null) {
            null
        } else {
            val files = Files(cart, game)
            files.hash(false) to files.hash(true)
        }
    }

    /** Copies [input] to [output] and randomizes the copy; false if [input] isn't a known game. */
    fun randomize(
        input: Path,
        output: Path,
        options: RomRandomizer.Options,
        seed: Long,
        onProgress: (Float) -> Unit = {},
    ): Boolean {
        // The game is checked before copying, so an unknown input never creates output.
        if (gameOf(input) == null) return false
        // Copying takes the first 90% of the progress bar.
        copyWithProgress(input, output) { onProgress(it * 0.9f) }
        val randomized = randomizeInPlace(output, options, seed)
        // This reports completion even when randomizeInPlace returned false.
        onProgress(1.0f)
        return randomized
    }
}
