/*
 * Identifies DS game images by header code, revision and SHA-1 hashes over a fixed set of internal
 * files, then reads, shows or rewrites those files. Cart reads the header, file name table and
 * allocation table through an okio FileHandle; Files loads every file the randomizer touches into
 * memory; Narc turns each archive into members addressed by absolute offsets. Run carries one
 * randomizing pass: its all() applies the enabled steps in a fixed order to the Files buffers, and
 * randomizeInPlace then checks the zeroed hash and writes each buffer back at its place on the
 * cart. The same offset walkers (encounter slots, level bytes, trainer rows, script and ball
 * sites) drive both the writers and hash(zeroed = true), so every made cart hashes to one value
 * whatever it rolled, while readShuffle, view and the offset helpers read those sites back for
 * display.
 */
package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path
import okio.use
import kotlin.random.Random
import okio.FileHandle
import okio.ByteString.Companion.toByteString

/**
 * Holds no per-cart state apart from the shuffle field; each public entry opens the path itself
 * and closes it before returning.
 */
object DsRandomizer {
    /**
     * Files.scriptSites resolves each site against the archive at path, and starters() writes the
     * chosen species there as a 16-bit value.
     */
    class StarterScripts(val path: String, val sites: List<StarterSite>)

    private const val GEN5_BLOCK = 0xE8
    private const val GEN5_SLOTS = 0x38
    private const val HG_NIGHT_FISH = 0xC0
    const val HG_NIGHT_FISH_OFFSET = 0xC0
    private const val LEAF_STONE = 85
    private const val STRUGGLE = 0xA5
    private const val THUNDER_STONE = 83

    /** Cached shuffle state. */
    @Volatile var shuffle: Shuffle? = null

    /**
     * Passed as the last argument of EasyEvolutions.Rules for both generations.
     */
    private val DS_STONES = listOf(0x54, 0x53, 0x52, 0x55, 0x51, 0x50,
                                   0x6D, 0x6C, 0x6B)
    // Item ids 149 through 280.
    private val DS_HELD = (0x95..0x118).toList()

    /**
     * Each site is resolved to narc.start(member) + offset; for example StarterSite(794, 179, 0)
     * puts the first new starter as a u16 at byte 179 of member 794. The which values come in
     * several orders per member and are used as given.
     */
    private val B2W2_STARTERS = StarterScripts("/a/0/5/6", listOf(
        StarterSite(794, 179, 0), StarterSite(794, 261, 1), StarterSite(794, 343, 2),
        StarterSite(808, 180, 0), StarterSite(808, 392, 1), StarterSite(808, 604, 2),
        StarterSite(854, 1419, 0), StarterSite(854, 1424, 0), StarterSite(854, 1429, 0),
        StarterSite(854, 1472, 1), StarterSite(854, 1477, 1), StarterSite(854, 1482, 1),
        StarterSite(854, 1506, 2), StarterSite(854, 1511, 2), StarterSite(854, 1516, 2),
        StarterSite(854, 2000, 0), StarterSite(854, 2030, 1), StarterSite(854, 2041, 2),
        StarterSite(854, 2867, 1), StarterSite(854, 2897, 2), StarterSite(854, 2927, 0),
        StarterSite(854, 3760, 0), StarterSite(854, 3790, 1), StarterSite(854, 3801, 2),
        StarterSite(854, 4207, 0), StarterSite(854, 4237, 1), StarterSite(854, 4248, 2),
        StarterSite(878, 475, 2), StarterSite(878, 505, 1), StarterSite(878, 516, 0),
    ))

    /**
     * This path equals the path of the gen 5 Balls entries, so for these games Files.ballsShared
     * is true and starter and ball edits share one buffer; the same holds for the other gen 5
     * list.
     */
    private val BW_STARTERS = StarterScripts("/a/0/5/7", listOf(
        StarterSite(12, 982, 0), StarterSite(12, 1017, 1), StarterSite(12, 1033, 2),
        StarterSite(76, 406, 2), StarterSite(76, 436, 0), StarterSite(76, 447, 1),
        StarterSite(76, 617, 2), StarterSite(76, 647, 0), StarterSite(76, 658, 1),
        StarterSite(112, 711, 2), StarterSite(112, 741, 0), StarterSite(112, 752, 1),
        StarterSite(304, 249, 0), StarterSite(304, 284, 1), StarterSite(304, 300, 2),
        StarterSite(304, 412, 0), StarterSite(304, 452, 1), StarterSite(304, 473, 2),
        StarterSite(634, 485, 2), StarterSite(634, 515, 0), StarterSite(634, 526, 1),
        StarterSite(634, 1423, 0), StarterSite(634, 1453, 1), StarterSite(634, 1464, 2),
        StarterSite(782, 639, 0), StarterSite(782, 644, 0), StarterSite(782, 687, 1),
        StarterSite(782, 692, 1), StarterSite(782, 716, 2), StarterSite(782, 721, 2),
        StarterSite(782, 824, 2), StarterSite(782, 854, 1), StarterSite(782, 865, 0),
        StarterSite(782, 1492, 2), StarterSite(782, 1522, 1), StarterSite(782, 1533, 0),
    ))

    // Platinum, then HeartGold/SoulSilver, Black/White and Black 2/White 2, each built from (code, label, hash pair).
    val GAMES: List<Game> = listOf(
        Game("CPUE", 1, "Platinum",
             "5d5cabda01a05c31d9fa94864ddecc82d254d8f3",
             "9dfb998e65743f070bfad3d796e468c06a132578",
             starterOverlay = 78,
             starterOffsets = listOf(7104, 7108, 7112),
             encounters = "/fielddata/encountdata/pl_enc_data.narc",
             trainers = "/poketool/trainer/trdata.narc",
             trainerParties = "/poketool/trainer/trpoke.narc",
             personal = "/poketool/personal/pl_personal.narc",
             evolutions = "/poketool/personal/evo.narc",
             learnsets = "/poketool/personal/wotbl.narc",
             moves = "/poketool/waza/pl_waza_tbl.narc",
             speciesCount = 493,
             sprites = SpritePatch(
                 0x690, 42,
                 getSpecies = 0x21D291C,
                 makeSprite = 0x21D1468,
             ),
             text = StarterText("/msgdata/pl_msg.narc", 0x168, listOf(1, 2, 3), 0x19C),
             balls = Balls("/fielddata/script/scr_seq.narc", 404,
                 events = "/fielddata/eventdata/zone_event.narc"),
             bossClasses = setOf(62, 64, 65, 66, 67, 68, 69) + (74..79) +
                 setOf(63)), // the last set: the champion
    ) + listOf(
        Triple("IPKE", "HeartGold", "eae1ff0c304d5649a415f6cab09ae525b2a9dd46" to "1597fe20f1748f3fa82d42a702aade71555bb9d4"),
        Triple("IPGE", "SoulSilver", "c952be7a10f9b8d4ffd299ccc6d0fada08ab5402" to "e362df4f8d369b83ed3d48ae66251ca0802a1700"),
    ).map { (code, label, hashes) ->
        Game(code, 0, label,
             hashes.first,
             hashes.second,
             hgss = true, packedStarters = PackedStarters(0x108514, 61, 0x1A98),
             encounters = "/a/0/3/7", trainers = "/a/0/5/5", trainerParties = "/a/0/5/6",
             personal = "/a/0/0/2", evolutions = "/a/0/3/4", learnsets = "/a/0/3/3", moves = "/a/0/1/1",
             speciesCount = 493,
             text = StarterText("/a/0/2/7", 0xbe, listOf(1, 2, 3), 0xed, listOf(4, 5, 6), true),
             balls = Balls("/a/0/1/2", 0x8d, events = "/a/0/3/2"),
             bossClasses = setOf(66, 67, 70, 72, 73, 74, 75, 76, 86, 87, 88, 89, 98) +
                      (103..110) + setOf(112) +
                 setOf(23)) // the last set: the champion
    } + listOf(
        Triple("IRBO", "Black", "0755b5db26c5b4ba029c3490b46e16681a667526" to "706789866d8bce6721ab69fed7ac9838bb83bb5d"),
        Triple("IRAO", "White", "d374a4cd16883bba0bbed6858a2110b88f9a45e0" to "17a27c4e41c6f9f792b7ca6e3d50e03bb52429cb"),
    ).map { (code, label, hashes) ->
        Game(code, 0, label,
             hashes.first,
             hashes.second,
             gen = 5, packedStarters = PackedStarters(null, 0xDF, 0x3170, 2),
             starterScripts = BW_STARTERS,
             encounters = "/a/1/2/6", trainers = "/a/0/9/2", trainerParties = "/a/0/9/3",
             personal = "/a/0/1/6", evolutions = "/a/0/1/9", learnsets = "/a/0/1/8", moves = "/a/0/2/1",
             speciesCount = 649,
             balls = Balls("/a/0/5/7", 0x360, 2, "/a/1/2/5"),
             bossClasses = setOf(10, 11, 12, 19, 20, 21, 22, 23, 54, 55, 56, 78, 79, 80, 81, 89) +
                 setOf(37, 38)) // the last set: the champion
    } + listOf(
        Triple("IREO", "Black 2", "88ce3290c2ef6b921388ffea79166a14905e5488" to "ed4fa539e0fa10c7be947156b6abada9acae8483"),
        Triple("IRDO", "White 2", "219c256de4c963766639d41436fffdfa5f01851d" to "0679de5cefd95ada2f93ba25a85bba8ba51d7260"),
    ).map { (code, label, hashes) ->
        Game(code, 0, label,
             hashes.first,
             hashes.second,
             gen = 5, packedStarters = PackedStarters(null, 0x13C, 0x2C14, 2),
             starterScripts = B2W2_STARTERS,
             encounters = "/a/1/2/7", trainers = "/a/0/9/1", trainerParties = "/a/0/9/2",
             personal = "/a/0/1/6", evolutions = "/a/0/1/9", learnsets = "/a/0/1/8", moves = "/a/0/2/1",
             speciesCount = 649,
             balls = Balls("/a/0/5/6", 0x4D8, 2, "/a/1/2/6"),
             bossClasses = (112..119).toSet() + setOf(78, 79, 80, 81, 193) +
                 setOf(145)) // the last set: the champion
    }

    // ---- encounters (pl_enc_data) -----------------------------------------

    private val LEGENDARY = setOf(144, 145, 146, 150, 151,
                                  243, 244, 245, 249, 250, 251) +
                            (377..386) + (480..494) + (638..649)

    // Byte offsets of the species fields in one encounter entry.
    private val GRASS = (0..11).map { it * 8 + 8 }
    /**
     * Twenty 4-byte species fields: 100..120, then 124..136, then 164..200, each step 4.
     * dayOffset(0) reads TIMED[2] = 108 and nightOffset(0) reads TIMED[4] = 116.
     */
    private val TIMED = (0..5).map { 100 + it * 4 } +
                        (0..3).map { 124 + it * 4 } +
                        (0..9).map { 164 + it * 4 }
    /**
     * water(204) yields 212, 220, 228, 236 and 244: five 8-byte slots whose species sits 8 bytes
     * past the table base.
     */
    private val SURF     = water(204)
    private val OLD_ROD  = water(292)
    private val GOOD_ROD = water(336)
    private val SUPER_ROD= water(380)
    /**
     * 12 grass + 20 timed + 4 water tables of 5 gives 52 offsets; encounterSites reads each as a
     * 4-byte value and skips any that would pass the member's end.
     */
    private val ENCOUNTER_SPECIES = GRASS + TIMED + SURF + OLD_ROD + GOOD_ROD + SUPER_ROD

    /**
     * levelSites finds the level bytes of each water slot 4 and 3 bytes before its species field
     * at base + 8 + slot * 8.
     */
    private val WATER_TABLES = listOf(204, 292, 336, 380)

    // HG/SS encounter entry species offsets.
    private val HG_MORNING = (0..11).map {  20 + it * 2 }
    /**
     * Like the morning list: twelve 2-byte species fields, here from 44 to 66.
     */
    private val HG_DAY     = (0..11).map {  44 + it * 2 }
    private val HG_NIGHT   = (0..11).map {  68 + it * 2 }
    /**
     * hgSlots(100, 5) gives 102, 106, 110, 114 and 118; each 4-byte slot keeps its species at +2
     * and two level bytes before it, which levelSites visits as b - 2 and b - 1.
     */
    private val HG_SURF     = hgSlots(100, 5)
    private val HG_ROCK     = hgSlots(120, 2)
    private val HG_OLD_ROD  = hgSlots(128, 5)
    private val HG_GOOD_ROD = hgSlots(148, 5)
    private val HG_SUPER_ROD= hgSlots(168, 5)
    /**
     * 36 timed walking fields, 4 at 92..98, 22 water and rock fields and 4 at 188..194 make 66
     * offsets; habitatAt counts 190, 192 and 194 as water, while 92..98 and 188 fall to land.
     */
    private val HGSS_SPECIES = HG_MORNING + HG_DAY + HG_NIGHT +
                               listOf(92, 94, 96, 98) +
                               HG_SURF + HG_ROCK + HG_OLD_ROD + HG_GOOD_ROD + HG_SUPER_ROD +
                               listOf(188, 190, 192, 194)

    // One patch site: script member, byte offset inside it, and which of the three starters goes there.
    class StarterSite(val member: Int,
                      val offset: Int,
                      val which: Int)

    /**
     * spritePatch writes len bytes of Thumb code at overlay offset at; getSpecies and makeSprite
     * are RAM addresses that code branches to.
     */
    class SpritePatch(val at: Int, val len: Int,
                      val getSpecies: Int,
                      val makeSprite: Int)

    /**
     * overlayOffset is relative to the overlay after any decompression; width is the byte size of
     * each of the three species values (2 or 4), while an arm9Offset copy is always written with
     * 4-byte stride.
     */
    class PackedStarters(val arm9Offset: Int?,
                         val overlay: Int,
                         val overlayOffset: Int,
                         val width: Int = 4)

    /**
     * member indexes the archive at path; its head is a table of 4-byte jump entries, and at is
     * added to each jump target before the item commands are read. events names the archive
     * ballItems scans for script references.
     */
    class Balls(val path: String,
                val member: Int,
                val at: Int = 0,
                val events: String)

    /**
     * tmLearners maps entry j to bit j of the 12 compatibility bytes (96 bits), so 92 moves leave
     * 4 bits untouched and 95 leave 1.
     */
    private fun tmMovesOf(game: Game): List<Int> =
        if (game.gen == 5) tmMovesBlack.take(95)
        else if (game.hgss) tmMovesHeartGold.take(92)
        else tmMovesPlatinum.take(92)

    /**
     * For base 292 this gives 300, 308, 316, 324, 332.
     */
    private fun water(base: Int): List<Int> = (0 until 5).map { base + 8 + it * 8 }

    /**
     * For base 128 and count 5 this gives 130, 134, 138, 142, 146: species 2 bytes into each
     * 4-byte slot.
     */
    private fun hgSlots(base: Int, count: Int): List<Int> = (0 until count).map { it * 4 + base + 2 }

    /** Walk every level byte of every area. */
    private fun levelSites(gen: Int, narc: Narc, hgss: Boolean, each: (Int) -> Unit) {
        // Yields absolute offsets into the encounter file, in the same member order as
        // encounterSites, so callers can pair level and species passes per area.
        for (i in 0 until narc.size) {
            val at = narc.start(i)
            val len = narc.end(i) - at
            if (hgss) {
                // A short hgss member is skipped whole, while encounterSites checks each field on
                // its own.
                if (len >= 196) {
                    // Bytes +8..+19 hold one level for each of the twelve walking slots.
                    for (o in 0 until 12) each(at + 8 + o)
                    for (b in HG_SURF + HG_ROCK + HG_OLD_ROD + HG_GOOD_ROD + HG_SUPER_ROD) {
                        val slot = b + at
                        // Each water or rock slot keeps two level bytes just before its 2-byte
                        // species.
                        each(slot - 2)
                        each(slot - 1)
                    }
                }
            } else if (gen == 5) {
                // Only whole 232-byte blocks count; trailing bytes of a member are ignored.
                for (d in 0 until len / 232) {
                    for (s in 0 until 56) {
                        // Block 1, slot 0 of a member at 0 is 232 + 8 = 240, so its level bytes
                        // are 242 and 243.
                        val slot = d * 232 + at + 8 + s * 4
                        each(slot + 2)
                        each(slot + 3)
                    }
                }
            } else if (len >= 424) {
                // Each grass level byte sits 4 bytes before its species: species at 8 gives level
                // at 4.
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
        // linkedMapOf keeps areas in first-seen, ascending member order, which the link step below
        // relies on.
        val slotted = linkedMapOf<Int, Boolean>() // area -> any land slot
        val gen = game.gen
        val hgss = game.hgss
        // An area is land if any in-range species sits outside a water slot; areas with only empty
        // or out-of-range slots never enter the map.
        encounterSites(gen, narc, { id, off, size ->
            val raw = if (size == 4) u32(files.enc, off) else u16(files.enc, off)
            val dex = raw and speciesMask(gen)
            if (dex in 1..game.speciesCount) {
                val water = habitatAt(gen, hgss, off - narc.start(id)) ==
                    SpeciesPicker.Habitat.WATER
                slotted[id] = (slotted[id] ?: false) || !water
            }
        }, hgss)
        // Each zone links only to the previous area that had a species, so areas 0, 2 and 5 give 0
        // with no neighbour, 2 linked to 0 and 5 linked to 2.
        var prev: Int? = null
        return slotted.map { (id, land) ->
            val zone = SpeciesPicker.Zone(id, if (land) SpeciesPicker.Habitat.LAND
                                   else SpeciesPicker.Habitat.WATER,
                setOfNotNull(prev))
            prev = id
            zone
        }
    }

    /**
     * rel is the offset inside the area's member, not in the whole file.
     */
    private fun habitatAt(gen: Int, hgss: Boolean, rel: Int): SpeciesPicker.Habitat = if (hgss) {
        // HGSS: water slots first, then rock smash; everything else walking.
        when {
            // HG_MORNING, HG_DAY, HG_NIGHT, 92..98 and 188 all fall through to land.
            rel in HG_SURF || rel in HG_OLD_ROD || rel in HG_GOOD_ROD ||
                rel in HG_SUPER_ROD || rel == 190 || rel == 192 || rel == 194 ->
                SpeciesPicker.Habitat.WATER
            // Rock offsets are checked after water, though the two lists do not overlap.
            rel in HG_ROCK -> SpeciesPicker.Habitat.ROCKS
            else -> SpeciesPicker.Habitat.LAND
        }
    } else if (gen == 5) {
        // BW: each 232-byte block holds 56 four-byte slots; from slot 36 on they are water.
        if (((rel - 8) % 232) / 4 >= 36) SpeciesPicker.Habitat.WATER else SpeciesPicker.Habitat.LAND
    } else {
        // Grass and timed fields are land; only the four rod and surf tables are water. Example:
        // rel 212 (first surf slot) is water, rel 108 (timed) is land.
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
        // Widths are 2 for hgss and gen 5, 4 for gen 4; all callers must pass the same hgss flag
        // here and to habitatAt or offsets and habitats disagree.
        for (i in 0 until narc.size) {
            val at = narc.start(i)
            val len = narc.end(i) - at
            if (hgss) {
                for (b in HGSS_SPECIES) {
                    // Per-field bound lets short members report the fields they do hold.
                    if (b + 2 <= len) each(i, at + b, 2)
                }
            } else if (gen == 5) {
                // BW slot table: 56 species slots per 232-byte block.
                for (d in 0 until len / 232) for (s in 0..55) each(i, at + d * 232 + 8 + s * 4, 2)
            } else {
                // Same per-field bound, with the 4-byte width.
                for (b in ENCOUNTER_SPECIES) if (b + 4 <= len) each(i, at + b, 4)
            }
        }
    }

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
        // runCatching makes any read or format failure (short read, bad NARC magic, missing path)
        // come back as null.
        FileSystem.SYSTEM.openReadOnly(path).use { f ->
            val cart = Cart(f)
            // The header must name a listed code and revision before any file is read.
            val game = gameOfHeader(cart) ?: return@use null
            // Building Files reads every game file into memory, so the hashes below see all of
            // them.
            val files = Files(cart, game)
            // An exact retail match wins at once, even when retail is set.
            val hash = files.hash(zeroed = false)
            if (hash == game.retailFilesSha1) return@use game
            // With retail set, a made cart is rejected here.
            if (retail) return@use null
            // The zeroed hash ignores every byte the randomizer may write, so any seed's output
            // matches madeSha1.
            if (files.hash(zeroed = true) == game.madeSha1) game else null
        }
    }.getOrNull()

    /**
     * Is this cartridge one the engine already shuffled?
     *
     * It must match the game's made hash and must not be the retail files.
     */
    fun recognise(path: Path): Game? = runCatching {
        // Same read path as gameOf, but a retail cart is never returned.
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

    // Reads the shuffle off a DS cart. Null for anything that can't be confirmed or fails to read.
    fun readShuffle(path: Path): Shuffle? {
        // All failures inside, including short reads and bad archives, become null.
        return runCatching {
            FileSystem.SYSTEM.openReadOnly(path).use { fd ->
                val cart = Cart(fd)
                val game = gameOfHeader(cart) ?: return@use null
                val files = Files(cart, game)
                // The exact made ROM, and not unmade.
                if (files.hash(true) != game.madeSha1) return@use null
                if (files.hash(false) == game.retailFilesSha1) return@use null

                // Each encounter member is copied whole into the Shuffle for later lookups.
                val encounters = Narc(files.enc)
                val trainers = HashMap<Int, List<TrainerMon>>()
                val parties = Narc(files.parties)
                // Trainers beyond either archive's count are not read.
                val count = minOf(files.trdata.size, parties.size)
                for (tid in 0 until count) {
                    val entry = files.trdata.member(tid)
                    // Entries under 4 bytes lack the party-size byte at +3.
                    if (entry.size < 4) continue
                    val type = entry[0].toInt() and 0xFF
                    // Flag bit 1 adds an item, bit 0 adds moves: type 3 gives a stride of 18.
                    val stride = monStride(type)
                    val d = parties.member(tid)
                    val team = mutableListOf<TrainerMon>()
                    // Party size is byte 3 of the trainer entry.
                    for (i in 0 until (entry[3].toInt() and 0xFF)) {
                        val m = i * stride
                        // Rows past the member's end are skipped, not read, so a short party
                        // yields fewer mons.
                        if (m + stride > d.size) continue
                        val movesAt = movesAt(game.gen, type)
                        // Zero move ids are dropped, so a mon can list fewer than four moves.
                        val moves = if (movesAt < 0) emptyList()
                            else (0 until 4).map { u16(d, m + movesAt + it * 2) }.filter { it != 0 }
                        val item = itemAt(game.gen, type).let { if (it < 0) 0 else u16(d, m + it) }
                        // Species is the masked u16 at +4, level the byte at +2.
                        team += TrainerMon(u16(d, m + 4) and speciesMask(game.gen), d[m + 2].toInt() and 0xFF, item, moves)
                    }
                    trainers[tid] = team
                }
                // Statics are read against the retail map; a member retail uses twice is dropped.
                val retailDna = RANDOMIZER_STATICS[game.code].orEmpty().map { it[0] }
                val staticDna = files.balls?.let { b ->
                    files.statics(b).map { u16(b, it[0]) }
                }.orEmpty()
                // Indexes past the statics actually read are skipped, and a key that appears twice
                // in the list is dropped so it cannot map to two species.
                val statics = retailDna.indices.filter { it < staticDna.size && retailDna.count { d -> d == retailDna[it] } == 1 }
                    .associate { retailDna[it] to staticDna[it] }
                // Encounter members are kept raw; speciesAt decodes them per generation on demand.
                Shuffle(game, (0 until encounters.size).map { encounters.member(it) }, trainers, ballItems(cart, game, files), statics)
            }
        }.getOrNull()
    }

    // The base script holds the item ids; the event scripts only name their script index.
    private fun ballItems(cart: Cart, game: Game, files: Files): Map<Int, Int> {
        // Games without Balls, or without the file, give an empty map.
        val b = game.balls ?: return emptyMap()
        val bin = files.balls ?: return emptyMap()
        val narc = Narc(bin)
        // Entries are 4 bytes: a u32 jump relative to the end of the entry.
        val script = narc.start(b.member)
        val items = mutableListOf<Int>()
        // Stops at the 0xFD13 value or after 4096 entries, whichever comes first.
        while (u16(bin, script + items.size * 4) != 0xFD13 && items.size < 4096) {
            val e = script + items.size * 4
            // The item u16 sits 4 bytes past the adjusted jump target; items[k] belongs to script
            // k.
            items += u16(bin, e + 4 + u32(bin, e) + b.at + 4)
        }
        // The event archive is read straight from the cart, not through Files.
        val events = Narc(cart.file(cart.fileId(b.events)))
        val out = HashMap<Int, Int>()
        for (m in 0 until events.size) {
            val d = events.member(m)
            var at = 0
            // Scans every 2-byte step, so each pair of adjacent u16 values is tried as (key,
            // script index).
            while (at + 4 <= d.size) {
                // The second u16 minus 7000 must fall inside items to count.
                val idx = u16(d, at + 2) - 7000
                val dex = u16(d, at)
                // getOrPut keeps the first item found for a key; later matches are ignored.
                if (idx in items.indices && dex != 0) out.getOrPut(dex) { items[idx] }
                at += 2
            }
        }
        return out
    }

    /** Reads everything the companion shows about a cart; null if the header isn't a known game. */
    internal fun view(path: Path): CartView? = FileSystem.SYSTEM.openReadOnly(path).use { handle ->
        val cart = Cart(handle)
        val game = gameOfHeader(cart) ?: return@use null
        val files = Files(cart, game)

        // Keyed by member, in slot order; members without a valid species are absent, so list
        // positions in the result need not equal member ids.
        val wild = LinkedHashMap<Int, MutableList<Int>>()
        encounterSites(game.gen, Narc(files.enc), { member, at, width ->
            val species = (if (width == 4) u32(files.enc, at) else u16(files.enc, at)) and speciesMask(game.gen)
            if (species in 1..game.speciesCount) wild.getOrPut(member) { ArrayList() }.add(species)
        }, game.hgss)

        val trainerMons = ArrayList<Pair<Int, Int>>()
        val bosses = ArrayList<String?>()
        val rivals = ArrayList<Boolean>()
        // Fills three parallel lists with one entry per party row, in trainerMonsOf order.
        files.trainerMonsOf(Narc(files.parties)) { trainer, at, _ ->
            val species = u16(files.parties, at + 4)
            trainerMons.add((speciesMask(game.gen) and species) to (files.parties[at + 2].toInt() and 0xff))
            val trainerClass = files.trainerClass(trainer)
            val name = trainerClass.toString()
            // A boss entry holds the class id as text; other rows hold null.
            bosses.add(if (!game.bossClasses.contains(trainerClass)) null else name)
            rivals.add(game.rivalClasses.contains(trainerClass))
        }

        val encounters = Narc(files.enc)
        val levels = ArrayList<Int>()
        // A flat list in levelSites order, with no area boundaries.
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

        // Same decoding as Run.oldStarters, so view shows what the randomizer would replace.
        val packed = game.packedStarters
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

        // Each triple is parent, the entry's first u16 (its non-zero test field) and the target
        // species.
        val evolutions = ArrayList<Triple<Int, Int, Int>>()
        files.evolutionTargets(files.evo) { species, at ->
            evolutions.add(Triple(species, u16(files.evo, at - 4), u16(files.evo, at)))
        }

        // Ability slots per species: three in gen 5, two before; keyed from species 1.
        val abilities = LinkedHashMap<Int, MutableList<Int>>()
        // Chunks assume abilitySites yields every species' bytes in order; each chunk is keyed by
        // its position plus 1.
        val perSpecies = if (game.gen == 5) 3 else 2
        val sites = ArrayList<Int>()
        files.abilitySites(files.personal) { sites.add(it) }
        sites.chunked(perSpecies).forEachIndexed { index, chunk ->
            abilities[index + 1] = chunk.map { files.personal[it].toInt() and 0xff }.toMutableList()
        }

        // Wild species grouped by "member:water" / "member:land".
        val byHabitat = LinkedHashMap<String, MutableList<Int>>()
        // Keys look like "12:water" or "12:land"; an area with both kinds gets two keys.
        encounterSites(game.gen, encounters, { member, at, width ->
            val species = (if (width == 4) u32(files.enc, at) else u16(files.enc, at)) and speciesMask(game.gen)
            val isWater =
                habitatAt(game.gen, game.hgss, at - encounters.start(member)) == SpeciesPicker.Habitat.WATER
            if (species in 1..game.speciesCount) {
                byHabitat.getOrPut("$member:${if (isWater) "water" else "land"}") { ArrayList() }.add(species)
            }
        }, game.hgss)

        // The type lambda keeps the in-memory personal archive, so it still works after the file
        // handle closes.
        CartView(
            wild.values.toList(),
            trainerMons,
            { species: Int ->
                if (species in 1..game.speciesCount) {
                    // Types are bytes 6 and 7 of the species' personal member.
                    val row = personal.member(species)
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
        // Null means an unknown header; an empty list means the game has no balls file.
        val game = gameOfHeader(cart) ?: return@use null
        val files = Files(cart, game)
        val balls = files.balls ?: return@use emptyList()
        // One inner list per static, with the species at each of its offsets in listed order.
        files.statics(balls).map { offsets -> offsets.map { u16(balls, it) } }
    }

    internal fun ballItems(path: Path): Map<Int, Int>? = FileSystem.SYSTEM.openReadOnly(path).use { handle ->
        val cart = Cart(handle)
        val game = gameOfHeader(cart)
        // Same map readShuffle builds, but without any hash check.
        if (game == null) null else ballItems(cart, game, Files(cart, game))
    }

    /**
     * Offsets relative to an encounter member for the gen 4 layout; slot runs 0..11.
     */
    internal fun grassOffset(slot: Int): Int = GRASS[slot]

    /**
     * dayOffset(0) = TIMED[2] = 108.
     */
    internal fun dayOffset(slot: Int): Int = TIMED[slot + 2]

    /**
     * nightOffset(0) = TIMED[4] = 116.
     */
    internal fun nightOffset(slot: Int): Int = TIMED[slot + 4]

    internal fun surfOffset(slot: Int): Int = SURF[slot]

    /**
     * rod 0, 1, 2 select old, good and super; each has slots 0..4.
     */
    internal fun rodOffset(rod: Int, slot: Int): Int = listOf(OLD_ROD, GOOD_ROD, SUPER_ROD)[rod][slot]

    /**
     * time 0, 1, 2 select morning, day and night: hgGrassOffset(2, 0) = 68.
     */
    internal fun hgGrassOffset(time: Int, slot: Int): Int = listOf(HG_MORNING, HG_DAY, HG_NIGHT)[time][slot]

    internal fun hgSurfOffset(slot: Int): Int = HG_SURF[slot]

    internal fun hgRockOffset(slot: Int): Int = HG_ROCK[slot]

    /**
     * Same rod order as rodOffset, but in hgss offsets.
     */
    internal fun hgRodOffset(rod: Int, slot: Int): Int = listOf(HG_OLD_ROD, HG_GOOD_ROD, HG_SUPER_ROD)[rod][slot]

    /** The cart's hash as is and with the zeroed form. */
    internal fun hashes(path: Path): Pair<String, String>? = FileSystem.SYSTEM.openReadOnly(path).use { handle ->
        val cart = Cart(handle)
        val game = gameOfHeader(cart)
        if (game == null) {
            null
        } else {
            val files = Files(cart, game)
            // First the raw hash, then the zeroed one.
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
        // Without retail set, gameOf accepts both retail and made carts.
        if (gameOf(input) == null) return false
        // Copying takes the first 90% of the progress bar.
        copyWithProgress(input, output) { onProgress(it * 0.9f) }
        // Progress reaches 1 even when randomizing reports false.
        val randomized = randomizeInPlace(output, options, seed)
        onProgress(1.0f)
        return randomized
    }

    fun randomizeInPlace(cart: Path, options: RomRandomizer.Options, seed: Long): Boolean {
        // The whole pass runs in memory; only the collected blobs touch the output below.
        val written = FileSystem.SYSTEM.openReadOnly(cart).use { handle ->
            val rom = Cart(handle)
            // This return leaves randomizeInPlace, and use still closes the handle.
            val game = gameOfHeader(rom) ?: return false
            val files = Files(rom, game)
            // Either a retail cart or an earlier made one may be randomized again.
            if (files.hash(zeroed = false) != game.retailFilesSha1 && files.hash(zeroed = true) != game.madeSha1) return false
            Run(rom, game, files, options, Random(seed)).all()
            // The zeroed hash clears every site a step may write, so any byte changed elsewhere
            // changes it and throws before the cart is written.
            check(files.hash(zeroed = true) == game.madeSha1) { "randomizer wrote outside its sites" }
            // Built while the handle is open, since written() reads allocation entries from the
            // cart.
            files.written()
        }
        FileSystem.SYSTEM.openReadWrite(cart).use { handle ->
            for ((at, bytes) in written) handle.write(at, bytes, 0, bytes.size)
        }
        return true
    }

    /**
     * Streams [input] to [output] in 1 MiB chunks, so peak memory holds one chunk.
     * [onProgress] gets the fraction copied.
     */
    private fun copyWithProgress(input: Path, output: Path, onProgress: (Float) -> Unit) {
        // An unknown size becomes 0, and then no progress is reported.
        val total = FileSystem.SYSTEM.metadata(input).size ?: 0L
        FileSystem.SYSTEM.openReadOnly(input).use { src ->
            FileSystem.SYSTEM.openReadWrite(output, mustCreate = true).use { dst ->
                val chunk = ByteArray(1 shl 20)
                var at = 0L
                while (true) {
                    val read = src.read(at, chunk, 0, chunk.size)
                    // okio reports end of file as -1, which ends the loop.
                    if (read <= 0) break
                    dst.write(at, chunk, 0, read)
                    at += read
                    // Example: 3 MiB of a 12 MiB file copied reports 0.25.
                    if (total > 0) onProgress(at.toFloat() / total)
                }
            }
        }
    }

    // --- bytes ----------------------------------------------------------------------------

    private fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)
    /**
     * Little-endian; a set top bit makes the Int negative.
     */
    private fun u32(b: ByteArray, at: Int): Int = u16(b, at) or (u16(b, at + 2) shl 16)
    /**
     * Writes low byte first; bits above 16 are dropped.
     */
    private fun put16(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte()
        b[at + 1] = (v shr 8).toByte()
    }
    /**
     * Two little-endian halves, low one first.
     */
    private fun put32(b: ByteArray, at: Int, v: Int) {
        put16(b, at, v)
        put16(b, at + 2, v shr 16)
    }

    /** Offset of a trainer mon's held item: bit 1 of [type] = has item. -1 without one. */
    private fun itemAt(gen: Int, type: Int): Int = if ((type and 2) != 0) (if (gen == 5) 8 else 6) else -1
    /** Battle mon length: fixed 8, plus 2 for the item half, plus 8 for the moves half. */
    private fun monStride(type: Int): Int = 8 + (if ((type and 2) != 0) 2 else 0) + (if ((type and 1) != 0) 8 else 0)
    /** Offset of a trainer mon's moves (bit 0 of [type]), after the item when there is one. -1 without moves. */
    private fun movesAt(gen: Int, type: Int): Int = if ((type and 1) != 0) (if (gen == 5) 8 else 6) + (if ((type and 2) != 0) 2 else 0) else -1
    /** Gen 5 species ids are 11 bits wide, earlier ones 10. */
    private fun speciesMask(gen: Int): Int = if (gen == 5) 0x7ff else 0x3ff

    // --- the cart -------------------------------------------------------------------------

    class Cart(private val handle: FileHandle) {
        /**
         * The first 0x200 bytes hold every header field read below.
         */
        private val header = read(0, 0x200)
        /**
         * Gamecode bytes 12..15, as four characters.
         */
        val code: String = header.decodeToString(12, 16)
        /** Header byte 0x1E: the cart's revision. */
        val rev: Int = header[0x1E].toInt() and 0xff
        /**
         * File name table: offset at 0x40, size at 0x44, read once and kept.
         */
        private val fnt = read(u32(header, 0x40).toLong(), u32(header, 0x44))
        /**
         * Only the allocation table's offset is kept; span reads entries on demand.
         */
        private val fatOff = u32(header, 0x48).toLong()

        /**
         * Loops over partial reads; end of file (-1) or 0 fails the check.
         */
        fun read(at: Long, len: Int): ByteArray {
            val out = ByteArray(len)
            var got = 0
            while (got < len) {
                val n = handle.read(at + got, out, got, len - got)
                check(n > 0) { "short read" }
                got += n
            }
            return out
        }

        /**
         * Each 8-byte allocation entry is start and end, end excluded.
         */
        fun span(id: Int): LongRange {
            val e = read(fatOff + id * 8L, 8)
            return u32(e, 0).toLong() until u32(e, 4).toLong()
        }

        /** OVT entries are 32 bytes: +0 is the overlay id, +4 its RAM load address. */
        fun overlayRam(overlay: Int): Int {
            // The overlay table is re-read on each call; no lookup is cached.
            val ovt = read(u32(header, 0x50).toLong(), u32(header, 0x54))
            for (i in 0 until ovt.size / 32) if (u32(ovt, i * 32) == overlay) return u32(ovt, i * 32 + 4)
            // Throws when the table has no entry for this overlay.
            error("no overlay $overlay")
        }

        /** OVT +24 is the OVY's FAT file id (32 bytes per entry). */
        fun overlayFile(overlay: Int, allowCompressed: Boolean = false): Int {
            // Same table scan as overlayRam.
            val ovt = read(u32(header, 0x50).toLong(), u32(header, 0x54))
            for (i in 0 until ovt.size / 32) {
                if (u32(ovt, i * 32) != overlay) continue
                // Bit 0 of the entry's last byte marks a compressed overlay.
                require(allowCompressed || (ovt[i * 32 + 31].toInt() and 1) == 0) {
                    "overlay $overlay is compressed"
                }
                // Only reached for an uncompressed entry, or when allowCompressed is set.
                return u32(ovt, i * 32 + 24)
            }
            error("no overlay $overlay")
        }

        /** Whether an OVY is compressed, by bit 0 of its OVT flag byte. */
        fun overlayCompressed(overlay: Int): Boolean {
            // Files and written() both consult this to decide whether to decompress and
            // recompress.
            val ovt = read(u32(header, 0x50).toLong(), u32(header, 0x54))
            for (i in 0 until ovt.size / 32) {
                if (u32(ovt, i * 32) != overlay) continue
                return (ovt[i * 32 + 31].toInt() and 1) != 0
            }
            error("no overlay $overlay")
        }

        /** Where the ARM9 sits on the cart; [arm9] returns its bytes as stored. */
        fun arm9Place(): Long = u32(header, 0x20).toLong()
        /**
         * Size at header 0x2C, offset at 0x20.
         */
        fun arm9(): ByteArray = read(u32(header, 0x20).toLong(), u32(header, 0x2C))

        /** Walks the file name table one path part at a time; directory entries carry their sub-directory id. */
        fun fileId(path: String): Int {
            // Directory 0 is the root; each directory's 8-byte main entry holds the u32 offset of
            // its name list and the u16 id of its first file.
            var dir = 0
            var i = 0
            for (part in path.trim('/').split('/')) {
                // i counts path parts, so a name matches as a file only on the last part and as a
                // directory only before it.
                i++; val want = part
                var e = u32(fnt, dir * 8)
                var fid = u16(fnt, dir * 8 + 4)
                while (true) {
                    // A zero length byte ends a directory's list; reaching it means no match and
                    // throws.
                    val len = fnt[e].toInt() and 0xff
                    if (len == 0) error(path)
                    val isDir = (len and 0x80) != 0
                    val name = fnt.decodeToString(e + 1, e + 1 + (len and 0x7f))
                    // File ids run in name order from the directory's first id, so a file's id is
                    // that start plus the files listed before it.
                    e += 1 + (len and 0x7f)
                    if (!isDir) {
                        if (name == want && i == path.trim('/').split('/').size) return fid
                        fid++
                    } else {
                        // Sub-directory ids are the low 12 bits of the u16 after the name.
                        val sub = u16(fnt, e) and 0xfff; e += 2
                        if (name == want && i < path.trim('/').split('/').size) { dir = sub; break }
                    }
                }
            }
            // Reached when the loop exits without a match.
            error(path)
        }

        /**
         * span.last is end minus one, so the length is end - start.
         */
        fun file(id: Int): ByteArray { val r = span(id); return read(r.first, (r.last - r.first + 1).toInt()) }
    }

    /** The changed ROM files, ready to write out. */
    private class Files(val cart: Cart, val g: Game) {
        private val game: Game get() = g
        /**
         * allowCompressed stays false here, so a compressed starter overlay makes the require
         * throw.
         */
        val overlayId = g.starterOverlay?.let { cart.overlayFile(it) }
        /** RAM load address of the starter overlay, or 0 without one. */
        val overlayRam = g.starterOverlay?.let { cart.overlayRam(it) } ?: 0
        val encId = cart.fileId(g.encounters)
        val partiesId = cart.fileId(g.trainerParties)
        val msgId = g.text?.let { cart.fileId(it.path) }
        val scriptsId = g.starterScripts?.let { cart.fileId(it.path) }

        /**
         * An empty array stands in when there is no starter overlay, so hash can always
         * concatenate it.
         */
        val overlay = overlayId?.let { cart.file(it) } ?: ByteArray(0)
        val enc = cart.file(encId)
        val parties = cart.file(partiesId)
        val msg = msgId?.let { cart.file(it) }
        val scripts = scriptsId?.let { cart.file(it) }

        val personalId = cart.fileId(g.personal)
        val learnId = cart.fileId(g.learnsets)
        val personal = cart.file(personalId)
        val learn = cart.file(learnId)
        val evoId = cart.fileId(g.evolutions)
        val evo = cart.file(evoId)

        val trdata = Narc(cart.file(cart.fileId(g.trainers)))
        val ballsId = g.balls?.let { cart.fileId(it.path) }
        /** When the balls live in the scripts file, both share the one buffer. */
        val ballsShared = ballsId != null && ballsId == scriptsId
        val balls = if (ballsShared) scripts else ballsId?.let { cart.file(it) }
        /** The ARM9 as stored, read only when the packed starters sit in it, and decompressed. */
        val arm9Blob = if (g.packedStarters?.arm9Offset != null) cart.arm9() else null
        val arm9 = arm9Blob?.let { Blz.decompress(it) }
        /** The overlay holding the packed starters; it may be compressed. */
        val packedOverlayId = g.packedStarters?.let { cart.overlayFile(it.overlay, allowCompressed = true) }
        val packedOverlayBlob = packedOverlayId?.let { cart.file(it) }
        val packedOverlay = packedOverlayBlob?.let {
            // Edited in decompressed form; written() compresses it again.
            if (cart.overlayCompressed(g.packedStarters!!.overlay)) Blz.decompress(it) else it
        }
    

        /** Each changed file paired with its place in the ROM. */
        fun written(): List<Pair<Long, ByteArray>> {
            // Every buffer is written at its file's allocation start.
            fun place(fileId: Int, blob: ByteArray): Pair<Long, ByteArray> {
                return cart.span(fileId).first to blob
            }
            // Null entries, for files this game does not have, are dropped at the end.
            return listOf(overlayId?.let { place(it, overlay) }, place(encId, enc), place(partiesId, parties),
                msgId?.let { place(it, msg!!) },
                scriptsId?.let { place(it, scripts!!) },
                place(personalId, personal), place(learnId, learn), place(evoId, evo),
                ballsId?.takeUnless { ballsShared }?.let { place(it, balls!!) }, arm9?.let {
                    val at = cart.arm9Place()
                    // Must compress into the space of the stored ARM9 or the write fails.
                    val r = Blz.compressTo(it, arm9Blob!!.size)
                        ?: error("ARM9 doesn't fit"); at to r
                },
                packedOverlay?.let {
                    // Compressed only when the stored overlay was compressed; the compressed form
                    // must fit the stored size.
                    val at = cart.span(packedOverlayId!!).first
                    at to if (cart.overlayCompressed(game.packedStarters!!.overlay))
                        (Blz.compressTo(it, packedOverlayBlob!!.size) ?: error("overlay doesn't fit")) else it
                })
                .mapNotNull { it }
        }

        /** Offset and starter slot of each scripted starter species. */
        fun scriptSites(sc: ByteArray): List<Pair<Int, Int>> {
            // Turns each site into an absolute offset in the scripts buffer and the starter index
            // to write there.
            val narc = Narc(sc)
            return game.starterScripts!!.sites.map { narc.start(it.member) + it.offset to it.which }
        }

        // SHA-1 over the changed files; with [zeroed], the bytes a roll changes are cleared first.
        fun hash(zeroed: Boolean): String {
            // Works on copies so zeroing never reaches the live buffers.
            val overlay = overlay.copyOf()
            val enc = enc.copyOf(); val parties = parties.copyOf()
            val msg = msg?.copyOf() ?: ByteArray(0)
            val scripts = scripts?.copyOf() ?: ByteArray(0)
            val arm9 = arm9?.copyOf() ?: ByteArray(0)
            val packedOverlay = packedOverlay?.copyOf() ?: ByteArray(0)
            val personal = personal.copyOf()
            val learn = learn.copyOf(); val evo = evo.copyOf()
            // Aliased to the scripts copy when shared, so zeroing balls also zeroes those script
            // bytes.
            val balls = if (ballsShared) scripts else balls?.copyOf() ?: ByteArray(0)
            if (zeroed) {
                statSites(personal) { p -> for (z in 0 until 6) personal[p + z] = 0 } // base stats (6)
                abilitySites(personal) { p -> personal[p] = 0 }                 // ability (1)
                evolutionTargets(evo) { _, at -> for (z in -4 until 2) evo[at + z] = 0 }
                heldItemSites(personal) { p -> for (z in 0 until 4) personal[p + z] = 0 } // held items (4)
                tmBitSites(personal) { p -> for (z in 0 until 12) personal[p + z] = 0 }   // TM/HM (12)
                learnSites(learn) { p, m -> for (z in 0 until m) learn[p + z] = 0 }
                game.packedStarters?.let { ps ->
                    for (j in 0 until 3 * ps.width) {
                        ps.arm9Offset?.let { arm9[it + j] = 0 }
                        packedOverlay[ps.overlayOffset + j] = 0
                    }
                }                             // packed starter species
                // Four bytes per starter offset, matching the put32 in starters().
                game.starterOffsets.forEach { p -> for (z in 0 until 4) overlay[p + z] = 0 }
                game.sprites?.let { s -> for (z in 0 until s.len) overlay[s.at + z] = 0 }
                // Clears every species field at its width, whether or not it holds a valid
                // species.
                encounterSites(game.gen, Narc(enc), { _, p, len -> for (z in 0 until len) enc[p + z] = 0 }, game.hgss)
                levelSites(game.gen, Narc(enc), game.hgss) { p -> enc[p] = 0 } // encounter level
                // Clears byte 0 (set by toughTrainers), level +2, species +4..+5, gen 5's +6..+7
                // and the 8 move bytes when present.
                trainerMons(Narc(parties)) { p, ln -> parties[p] = 0; parties[p + 2] = 0; parties[p + 4] = 0; parties[p + 5] = 0; if (game.gen == 5) { parties[p + 6] = 0; parties[p + 7] = 0 }; if (ln >= 0) for (z in 0 until 8) parties[ln + z] = 0 }
                trainerItems(Narc(parties)) { p -> parties[p] = 0; parties[p + 1] = 0 } // trainer held item (2)
                game.text?.let { t ->
                    val mn = Narc(msg)
                    val mnStart = mn.start(t.bank); val m = mn.member(t.bank)
                    // Clears 2 bytes per character over each starter line's span in the message
                    // file.
                    for (line in t.lines + t.inBall) { val (o, l) = Gen4Text.span(m, line); for (z in 0 until 2 * l) msg[mnStart + o + z] = 0 }
                } // starter text lines (UTF-16)
                // this.scripts tests the live buffer; the zeroing goes into the copy.
                if (this.scripts != null) for ((p, _) in scriptSites(scripts)) { scripts[p] = 0; scripts[p + 1] = 0 }
                if (this.balls != null) ballSites(balls) { p -> balls[p] = 0; balls[p + 1] = 0 }
                // Static sites get the same 2-byte clearing as ball item sites.
                if (this.balls != null) staticSites(balls) { p -> balls[p] = 0; balls[p + 1] = 0 }
            }
            // Fixed order of concatenation; the shared balls buffer is left out because scripts
            // already covers it.
            return (overlay + enc + parties + msg + scripts + arm9 + packedOverlay + personal + learn +
                (if (ballsShared) byteArrayOf() else balls) + evo).toByteString().sha1().hex()
        }

        /** Whether a ball's item stays as it is. */
        fun keepsItem(item: Int): Boolean = item == 0 || when {
            // Gen 4 keeps every item from 420 up; gen 5 keeps 420..536 and 615..638 except
            // 618..620. Example: gen 5 item 619 is not kept, so it is shuffled.
            game.gen == 4 -> item >= 420
            item in 420..536 -> true
            item in 615..638 -> item !in 618..620
            else -> false
        }

        // Offsets of the fixed encounters listed for this game, grouped per encounter.
        fun statics(d: ByteArray): List<List<Int>> {
            // Each listed entry is [first value, member, offset, member, offset, …]; [x, 3, 100,
            // 7, 20] becomes [start(3) + 100, start(7) + 20]. The first value is not read here.
            val narc = Narc(d)
            return (RANDOMIZER_STATICS[game.code] ?: emptyList()).map { s ->
                (1 until s.size step 2).map { narc.start(s[it]) + s[it + 1] }
            }
        }

        fun staticSites(d: ByteArray, each: (Int) -> Unit) {
            // Flattens every static's offsets.
            for (sites in statics(d)) for (p in sites) each(p)
        }

        // Walks the script offset table of the balls member; for each item command (40/41)
        // whose item isn't kept, reports the offset of its item.
        fun ballSites(d: ByteArray, each: (Int) -> Unit) {
            // Games without Balls report nothing.
            val balls = game.balls ?: return
            val narc = Narc(d)
            val start = narc.start(balls.member)
            val end = narc.end(balls.member)
            var i = 0
            while (true) {
                val entry = i * 4 + start
                val next = entry + 4
                // Ends at the member's end, the 0xFD13 value or 4096 entries.
                if (next > end || u16(d, entry) == 0xFD13 || i >= 4096) return
                // Jump target: past the entry, plus the stored u32, plus the game's at.
                var at = next + u32(d, entry) + balls.at
                i++
                if (at + 12 <= end) {
                    val cmd = u16(d, at)
                    // A site counts only when its command is 40 or 41, the u16 at +6 repeats it
                    // and the one at +8 equals the one at +2 plus one.
                    if ((cmd != 40 && cmd != 41) || u16(d, at + 6) != cmd || u16(d, at + 8) != u16(d, at + 2) + 1) continue
                    at += 4
                    // The item is the u16 at +4; kept items are not reported, so they are never
                    // shuffled or zeroed.
                    if (!keepsItem(u16(d, at))) each(at)
                }
            }
        }

        fun statSites(d: ByteArray, each: (Int) -> Unit) {
            val narc = Narc(d)
            // Member 0 is skipped, and no species beyond speciesCount or the archive is visited.
            for (i in 1..minOf(game.speciesCount, narc.size - 1)) {
                // Six stat bytes must fit in the member.
                if (narc.end(i) - narc.start(i) >= 6) each(narc.start(i))
            }
        }
    

        /** A member's TM/HM compatibility bits (gen 4 at +28, gen 5 at +40) — absolute file offsets. */
        fun tmBitSites(d: ByteArray, each: (at: Int) -> Unit) {
            val n = Narc(d)
            // Entry j of tmMovesOf maps to bit j % 8 of byte off + j / 8.
            val off = if (g.gen == 5) 40 else 28
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                // All 12 bytes must fit.
                if (n.end(p) - n.start(p) < off + 12) continue
                each(n.start(p) + off)
            }
        }

        /** Each member's held-item slot at +12 — absolute offsets. */
        fun heldItemSites(d: ByteArray, each: (at: Int) -> Unit) {
            val n = Narc(d)
            // 16 bytes cover both item u16 values at +12 and +14.
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                if (n.end(p) - n.start(p) < 16) continue
                each(n.start(p) + 12)
            }
        }

        /** Each species' ability byte slots (gen 4 @ +22/+23; gen 5 @ +24..+26) — absolute offsets. */
        fun abilitySites(d: ByteArray, each: (at: Int) -> Unit) {
            val n = Narc(d)
            // Two ability bytes in gen 4, three in gen 5.
            val rel = if (g.gen == 5) 24..26 else 22..23
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                // A member too short for the last ability byte yields none.
                if (n.end(p) - n.start(p) <= rel.last) continue
                for (r in rel) each(n.start(p) + r)
            }
        }

        /** Walks each member's seven 6-byte evolution entries; for every entry with a non-zero
         *  method it yields the species and the absolute offset of the entry's target id (+4). */
        fun evolutionTargets(d: ByteArray, each: (parent: Int, targetAt: Int) -> Unit) {
            val n = Narc(d)
            // At most seven 6-byte entries, stopping at the member's end.
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                val s = n.start(p)
                for (e in 0 until 7) {
                    val at = s + e * 6
                    if (at + 6 > n.end(p)) break
                    // The entry's first u16 being non-zero marks it live; the target's offset is 4
                    // past the entry.
                    if (u16(d, at) != 0) each(p, at + 4)
                }
            }
        }

        /** Walks each member's level-up entries (gen 5: 4 bytes, else 2) to the 0xFFFF terminator,
         *  yielding each entry's address and size. */
        fun learnSites(d: ByteArray, each: (at: Int, stride: Int) -> Unit) {
            val n = Narc(d)
            // Gen 5 entries are 4 bytes (move then level); gen 4 packs both into 2.
            val stride = if (g.gen == 5) 4 else 2
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                var at = n.start(p)
                // Stops at 0xFFFF or when an entry would pass the member's end.
                while (at + stride <= n.end(p) && u16(d, at) != 0xFFFF) {
                    each(at, stride)
                    at += stride
                }
            }
        }

        /** Each trainer's party item slots — absolute offsets; skipped for party formats without items. */
        fun trainerItems(n: Narc, each: (at: Int) -> Unit) {
            // Same trainer walk as trainerMonsOf, but only for formats with an item.
            for (tr in 0 until minOf(trdata.size, n.size)) {
                val t = trdata.member(tr)
                if (t.size < 4) continue
                val flags = t[0].toInt() and 0xFF
                val item = itemAt(g.gen, flags)
                if (item < 0) continue
                val party = t[3].toInt() and 0xFF
                val stride = monStride(flags)
                // A party whose rows would not all fit is skipped whole.
                if (n.end(tr) - n.start(tr) < party * stride) continue
                // One item offset per row: row start plus the item field offset.
                for (s in 0 until party) each(n.start(tr) + s * stride + item)
            }
        }

        /** Each trainer party member's absolute offset, with the absolute offset of its moves
         *  (-1 when the party format has none). */
        fun trainerMons(n: Narc, each: (at: Int, moveAt: Int) -> Unit) {
            // Same walk as trainerMonsOf, without the trainer index.
            trainerMonsOf(n) { _, at, moveAt -> each(at, moveAt) }
        }

        /** Trainer class of master member `t` (-1 if unknown). */
        fun trainerClass(t: Int): Int {
            val m = trdata.member(t)
            // Class is byte 1 of the trainer entry; an entry of 1 byte or less gives -1.
            return if (m.size > 1) m[1].toInt() and 0xFF else -1
        }

        /** Each trainer party member: the trainer index, the member's absolute offset and the
         *  absolute offset of its moves (-1 when the party format has none). */
        fun trainerMonsOf(n: Narc, each: (tr: Int, at: Int, moveAt: Int) -> Unit) {
            // Trainer and party archives are paired by index.
            for (tr in 0 until minOf(trdata.size, n.size)) {
                val t = trdata.member(tr)
                if (t.size < 4) continue
                val flags = t[0].toInt() and 0xFF
                val party = t[3].toInt() and 0xFF
                val stride = monStride(flags)
                // A party whose rows would not all fit is skipped whole.
                if (n.end(tr) - n.start(tr) < party * stride) continue
                for (s in 0 until party) {
                    val at = n.start(tr) + s * stride
                    val ma = movesAt(g.gen, flags)
                    // Gen 4 type 3: the row at 100 reports moves at 108, after the 2-byte item at
                    // +6.
                    each(tr, at, if (ma < 0) -1 else at + ma)
                }
            }
        }
    

    }

    /** A NARC archive; the offsets from [start] and [end] are absolute positions in [d]. */
    class Narc(val d: ByteArray) {
        private val fat: Int
        private val count: Int
        private val data: Int
        init {
            // Both magic checks throw on a non-NARC buffer.
            require(d.decodeToString(0, 4) == "NARC")
            // The allocation block always starts after the 16-byte archive header.
            fat = 16
            require(d.decodeToString(fat, fat + 4) == "BTAF")
            // Member count is the u16 at +8 of the allocation block.
            count = u16(d, fat + 8)
            // The name block follows the allocation block by that block's size.
            val fntAt = fat + u32(d, fat + 4)
            // Members begin 8 bytes into the data block, past its header.
            data = fntAt + u32(d, fntAt + 4) + 8
        }
        val size: Int get() = count
        /**
         * Member 2 starts at data + the u32 at fat + 28.
         */
        fun start(i: Int): Int = data + u32(d, fat + 12 + i * 8)
        fun end(i: Int): Int = data + u32(d, fat + 16 + i * 8)
        fun member(i: Int): ByteArray = d.copyOfRange(start(i), end(i))
    }

    /**
     * rev must equal header byte 0x1E to match.
     */
    class Game(
        val code: String,
        val rev: Int,
        val title: String,
        val retailFilesSha1: String,
        val madeSha1: String,
        val gen: Int = 4,
        val hgss: Boolean = false,
        val packedStarters: PackedStarters? = null,
        val starterOverlay: Int? = null,
        val starterOffsets: List<Int> = emptyList(),
        val starterScripts: StarterScripts? = null,
        val encounters: String,
        val trainers: String,
        val trainerParties: String,
        val personal: String,
        val evolutions: String,
        val learnsets: String,
        val moves: String,
        val speciesCount: Int,
        val sprites: SpritePatch? = null,
        val text: StarterText? = null,
        val balls: Balls? = null,
        val bossClasses: Set<Int> = emptySet(),
        val rivalClasses: Set<Int> = emptySet(),
    )

    /** State shared by the steps of one randomizing pass. */
    private class Run(
        private val cart: Cart,
        private val g: Game,
        private val f: Files,
        private val o: RomRandomizer.Options,
        private val rnd: Random,
    ) {
        private val game: Game get() = g
        private val files: Files get() = f
        private val options: RomRandomizer.Options get() = o


        /**
         * The move archive is read straight from the cart and is never written.
         */
        val moveData = Narc(cart.file(cart.fileId(g.moves)))
        /**
         * Every species id from 1 up to speciesCount.
         */
        val all = (1..g.speciesCount).toList()

        /**
         * Refreshed after evolutions(), so later steps see the new chains.
         */
        var evolvesTo = readEvolvesTo()

        /**
         * A new Narc on each read over the live buffer, so edits by earlier steps are visible.
         */
        val personal get() = Narc(f.personal)
        val evo get() = Narc(f.evo)
        val learn get() = Narc(f.learn)

        /**
         * Sum of six stat bytes; baseStats only reorders them, so the sum never changes.
         */
        fun bst(s: Int): Int {
            val member = personal.member(s)
            return (0 until 6).sumOf { member[it].toInt() and 0xff }
        }
        /**
         * Built on first use from bytes 6 and 7; no step shown writes those bytes.
         */
        private val typeOf: Map<Int, Set<Int>> by lazy {
            val p = personal
            all.associateWith { s -> p.member(s).let { setOf(it[6].toInt() and 0xff, it[7].toInt() and 0xff) } }
        }

        // Each species' evolution targets, from the 6-byte entries with a non-zero method.
        fun readEvolvesTo(): Map<Int, List<Int>> {
            // A species' targets come from live entries only, and targets outside the species
            // range are dropped.
            val evo = this.evo
            return all.associateWith { s ->
                val member = evo.member(s)
                (0 until member.size / 6)
                    .filter { u16(member, it * 6) != 0 }
                    .map { u16(member, it * 6 + 4) }
                    .filter { it in 1..g.speciesCount }
            }
        }
        /**
         * Every species that is some entry's target.
         */
        val evolvedFrom: Set<Int> get() = evolvesTo.values.flatten().toSet()
        fun types(s: Int) = typeOf[s] ?: emptySet()

        /**
         * Legendaries leave the pool only when noLegendaries is set; the lambdas give 0 and no
         * types outside the species range.
         */
        val picker = SpeciesPicker(
            all.filterNot { o.noLegendaries && it in LEGENDARY },
            o, rnd,
            { s -> if (s in 1..g.speciesCount) bst(s) else 0 },
            { s -> if (s in 1..g.speciesCount) types(s) else emptySet() },
            o.monotype?.id(g.gen),
        )
        val pool: List<Int> get() = picker.pool

        // The three original starters: from the packed overlay when the game packs them,
        // else from the starter offsets in the overlay.
        val oldStarters = g.packedStarters?.let { p ->
            (0 until 3).map {
                // Read when the Run is built, before starters() writes anything.
                if (p.width == 2) u16(f.packedOverlay!!, p.overlayOffset + it * 2)
                else u32(f.packedOverlay!!, p.overlayOffset + it * 4)
            }
        } ?: g.starterOffsets.map { u32(f.overlay, it) }
        /**
         * Each original starter's chain through the current evolvesTo.
         */
        val oldLines = oldStarters.map { SpeciesPicker.chain(it) { s -> evolvesTo[s].orEmpty() } }
        /**
         * Left as the originals when starters are OFF.
         */
        var newStarters = oldStarters

        var rivalPlan: Map<Int, Pair<Int, Int>> = emptyMap() // slot -> (new species, moves ptr)

        /**
         * Only for trainers of a rival class, with the option on and three original lines.
         */
        fun rivalNew(t: Int, species: Int) =
            if (o.rivalStarter && f.trainerClass(t) in g.rivalClasses && oldLines.size >= 3)
                SpeciesPicker.rivalSwap(
                    species, oldLines,
                    newStarters.map { s -> SpeciesPicker.chain(s) { evolvesTo[it].orEmpty() } },
                ) else null

        /**
         * Must run after starters() and before trainers(): it reads newStarters, and trainers()
         * skips every planned row.
         */
        fun planRivals() {
            val plan = HashMap<Int, Pair<Int, Int>>()
            f.trainerMonsOf(Narc(f.parties)) { t, slot, party ->
                rivalNew(t, u16(f.parties, slot + 4) and speciesMask(g.gen))?.let {
                    // Keyed by the row's absolute offset; the value also carries the moves offset,
                    // or -1.
                    plan[slot] = it to party
                }
            }
            rivalPlan = plan
        }

        /**
         * Runs after trainers(), so planned rows take the starter-based species.
         */
        fun rivals() = rivalPlan.forEach { (slot, planned) ->
            val (species, party) = planned
            put16(f.parties, slot + 4, species)
            // Gen 5 also clears +6..+7, as trainers() does.
            if (g.gen == 5) put16(f.parties, slot + 6, 0)
            if (party >= 0) {
                val level = f.parties[slot + 2].toInt() and 0xff
                // Moves come from the species' learnset as it stands now, after any learnset
                // randomizing.
                val moves = movesAt(species, level)
                for (i in 0 until 4) put16(f.parties, party + i * 2, moves.getOrElse(i) { 0 })
            }
        }

        fun wildLevels() {
            // Rewrites each level byte in place.
            levelSites(g.gen, Narc(f.enc), g.hgss) { at ->
                f.enc[at] =
                    SpeciesPicker.scaled(f.enc[at].toInt() and 0xff, o.wildLevelScale).toByte()
            }
        }

        // Gives each trainer Pokémon the best of its known moves, and sets the first byte
        // of boss and rival slots to 0xFF.
        fun toughTrainers() {
            // A move's entry in the move data, laid out per generation.
            fun info(move: Int): BestMoves.Move {
                // Ids outside the archive, including 0, get the fallback Move(0, 100, -1).
                if (move in 1 until moveData.size) {
                    val bytes = moveData.member(move)
                    fun at(i: Int) = bytes[i].toInt() and 0xff
                    // Gen 5 reads move bytes 3, 4 and 0; gen 4 reads 3, 5 and 4.
                    return if (g.gen == 5) BestMoves.Move(at(3), at(4), at(0))
                    else BestMoves.Move(at(3), at(5), at(4))
                }
                return BestMoves.Move(0, 100, -1)
            }

            val stats = Narc(f.personal)
            f.trainerMonsOf(Narc(f.parties)) { t, slot, party ->
                val s = u16(f.parties, slot + 4) and speciesMask(g.gen)
                // Out-of-range species keep their moves and their byte 0.
                if (s !in 1..g.speciesCount) return@trainerMonsOf
                // Only rows with a moves column get new moves.
                if (party >= 0 && s < stats.size) {
                    val member = stats.member(s)
                    val types = setOf(
                        member[6].toInt() and 0xff,
                        member[7].toInt() and 0xff,
                    )
                    val level = f.parties[slot + 2].toInt() and 0xff
                    // Picks from every move known by the level, not only the last four.
                    val picks = BestMoves.pick(knownAt(s, level), ::info, types)
                    for (i in 0 until 4) put16(f.parties, party + i * 2, picks.getOrElse(i) { 0 })
                }
                val tclass = f.trainerClass(t)
                // Byte 0 of each boss or rival row becomes 0xFF.
                if (tclass in g.bossClasses || tclass in g.rivalClasses) f.parties[slot] = -1
            }
        }

        // Rewrites each species' evolution entries by the generation's easy-evolution rules.
        fun easyEvolutions() {
            // Each generation has its own rule numbers; hgss adds a map of extra conversions.
            val rules = when (g.gen) {
                5 -> EasyEvolutions.Rules(
                    4, 8, setOf(17, 18), setOf(5, 7), 6, 19,
                    mapOf(16 to null),
                    DS_STONES,
                )
                else -> EasyEvolutions.Rules(
                    4, 7, setOf(16, 17), setOf(5), 6, 18,
                    if (g.hgss) mapOf(
                        15 to null, 24 to 83, 25 to 85, 26 to null,
                    ) else emptyMap(),
                    DS_STONES,
                )
            }
            val evo = f.evo
            val narc = Narc(evo)
            for (s in 1..minOf(g.speciesCount, narc.size - 1)) {
                // Seven possible 6-byte entries per species.
                val slots = (0 until 7).map { narc.start(s) + it * 6 }
                // Live entries fit in the member and have a non-zero first u16.
                val live = slots.filter { it + 6 <= narc.end(s) && u16(evo, it) != 0 }
                val entries = live.map { u16(evo, it) to u16(evo, it + 2) }
                // converted[i] pairs with live[i], so convert must return one entry per input.
                val converted = EasyEvolutions.convert(entries, rules)
                live.forEachIndexed { i, at ->
                    put16(evo, at, converted[i].first)
                    put16(evo, at + 2, converted[i].second)
                }
            }
        }

        /**
         * Species data changes first so later picks see new stats, types and chains; evolutions
         * precede starters so THREE_STAGE reads the new chains, and trainer levels precede
         * toughTrainers so moves fit the final levels.
         */
        fun all() {
            if (o.baseStats) baseStats()
            if (o.learnsets) learnsets()
            if (o.abilities) abilities()
            if (o.easyEvolutions) easyEvolutions()
            if (o.wildItems) wildItems()
            if (o.tmLearners) tmLearners()
            if (o.evolutions) evolutions()
            // Runs every pass; it returns at once when starters are OFF.
            starters()
            wild()
            if (o.wildLevelScale > 0) wildLevels()
            if (o.gifts) gifts()
            if (o.levelScale > 0) levels()
            // Must follow starters() and precede trainers(); see planRivals.
            planRivals()
            if (o.trainers) trainers()
            rivals()
            if (o.trainerItems) trainerItems()
            if (o.toughTrainers) toughTrainers()
            if (o.fieldItems) fieldItems()
        }

    

        /**
         * Each species gets its two held-item slots redrawn.
         */
        fun wildItems() {
            val personal = files.personal
            val narc = Narc(personal)
            val n = game.speciesCount
            for (i in 1..minOf(n, narc.size - 1)) {
                // 0x10 bytes are needed for the two u16 slots at +12 and +14.
                if (narc.end(i) - narc.start(i) < 0x10) continue
                val at = narc.start(i) + 12          // two held-item slots, +12 and +14
                // 25% chance of a common item, 60% of a rare one.
                val common = if (rnd.nextInt(100) < 25) DS_HELD.random(rnd) else 0
                var rare = if (rnd.nextInt(100) < 60) DS_HELD.random(rnd) else 0
                // A rare item equal to the common one is cleared.
                if (rare == common) rare = 0
                put16(personal, at, common)
                put16(personal, at + 2, rare)
            }
        }

        fun tmLearners() {
            val tms = tmMovesOf(game)
            // Byte 4 (gen 4) or byte 0 (gen 5) of each TM move's data goes to TmPicks.learns.
            val moves = tms.map { moveData.member(it)[if (game.gen != 5) 4 else 0].toInt() and 0xFF }
            val personal = files.personal
            val narc = Narc(personal)
            val g5 = game.gen == 5
            val n = game.speciesCount
            val off = if (g5) 40 else 28   // TM flags inside the entry
            for (i in 1..minOf(n, narc.size - 1)) {
                // All 12 flag bytes must fit.
                if (narc.end(i) - narc.start(i) < off + 12) continue
                val at = narc.start(i) + off
                val types = setOf(
                    personal[narc.start(i) + 6].toInt() and 0xFF,
                    personal[narc.start(i) + 7].toInt() and 0xFF,
                )
                for (j in tms.indices) {
                    // Entry j = 10 sets or clears bit 4 of byte at + 1.
                    val bit = 1 shl (j % 8)
                    val b = at + j / 8
                    val cur = personal[b].toInt() and 0xFF
                    // Bits past the move count stay as they were.
                    personal[b] = (if (TmPicks.learns(types, moves[j], 0, rnd)) cur or bit
                                   else cur and bit.inv() and 0xFF).toByte()
                }
            }
        }

        fun abilities() {
            // Chosen per generation, then fed to every species' roll.
            val abilityChoices = SpeciesPicker.abilityChoices(game.gen)
            val changes = mutableListOf<Int>()
            files.abilitySites(files.personal) { changes.add(it) }
            // One row per species: three bytes in gen 5, two in gen 4.
            val rows = changes.chunked(if (game.gen == 5) 3 else 2)
            for (at in rows) {
                val vals = at.map { files.personal[it].toInt() and 0xFF }
                // Each returned value goes back to the site at the same index.
                SpeciesPicker.abilities(vals, abilityChoices, rnd).forEachIndexed { i, v ->
                    files.personal[at[i]] = v.toByte()
                }
            }
        }

        fun evolutions() {
            val evo = files.evo
            val targets = mutableListOf<Pair<Int, Int>>()   // species, value offset
            // Only targets in the species range are rerolled.
            files.evolutionTargets(evo) { species, at ->
                if (u16(evo, at) in 1..game.speciesCount) targets.add(species to at)
            }
            // picker.evolutions must return one species per target, in order.
            val picked = picker.evolutions(targets.map { it.first to u16(evo, it.second) })
            for (i in targets.indices) put16(evo, targets[i].second, picked[i])
            // Refreshes evolvesTo so starters() and rival chains see the new targets.
            evolvesTo = readEvolvesTo()
        }

        fun gifts() {
            // Games without a balls file keep their statics.
            val balls = files.balls ?: return
            val picked = HashSet<Int>()
            // Each static's species is its first offset; out-of-range ones are skipped.
            for (offsets in files.statics(balls)) {
                val sp = u16(balls, offsets[0])
                if (sp !in 1..game.speciesCount) continue
                // picked is passed in and grows, so statics get distinct species while the picker
                // allows it.
                val p = picker.pick(sp, picked); picked.add(p)
                // Every offset of one static gets the same species.
                for (off in offsets) put16(balls, off, p)
            }
        }

        fun levels() {
            // bo is the row's start; the level is the byte at +2.
            files.trainerMons(Narc(files.parties)) { bo, bs ->
                val at = bo + 2
                files.parties[at] = SpeciesPicker.scaled(files.parties[at].toInt() and 0xFF, options.levelScale).toByte()
            }
        }

        fun fieldItems() {
            // Without a balls file nothing moves.
            val balls = files.balls ?: return
            val sites = mutableListOf<Int>()
            files.ballSites(balls) { sites.add(it) }
            // Permutes the non-kept items among their sites, so the set of items stays the same.
            val items = sites.map { u16(balls, it) }.shuffled(rnd)
            sites.forEachIndexed { i, at -> put16(balls, at, items[i]) }
        }

        fun baseStats() {
            // Each species' six stat bytes are reordered in place.
            files.statSites(files.personal) { at ->
                // Entries whose first stat is 1 stay unshuffled.
                if ((files.personal[at].toInt() and 0xFF) == 1) return@statSites
                // Only the order changes, so bst() is unchanged.
                val stats = (0 until 6).map { files.personal[at + it] }.shuffled(rnd)
                stats.forEachIndexed { i, v -> files.personal[at + i] = v }
            }
        }

        fun learnsets() {
            // Move 165 and entries of three bytes or less stay out of the pool.
            val moves = (1 until moveData.size)
                .filter { it != 165 && moveData.end(it) - moveData.start(it) > 3 }
            // The first move drawn for each species comes from the moves
            // whose byte 3 is nonzero; no move repeats within a species.
            val eggMoves = moves.filter { (moveData.member(it)[3].toInt() and 0xFF) > 0 }

            // Species of the previous entry, to spot where a new learnset begins.
            var last = -1
            var used = HashSet<Int>(); var opened = true
            val learn = Narc(files.learn)
            files.learnSites(files.learn) { offset, width ->
                val s = (1..game.speciesCount).firstOrNull { offset >= learn.start(it) && offset < learn.end(it) }
                    ?: return@learnSites
                // A new species clears its used set and draws its first move from eggMoves.
                if (s != last) { last = s; used = HashSet(); opened = true }
                var m: Int
                // Redraws until the move is new for this species.
                do { m = (if (opened) eggMoves else moves).random(rnd) } while (!used.add(m))
                opened = false
                // Gen 5 writes the whole move u16; gen 4 keeps the level bits (0xFE00) and ORs the
                // move into the low 9 bits.
                if (width == 4) put16(files.learn, offset, m)
                else put16(files.learn, offset, u16(files.learn, offset) and 0xFE00 or m)
            }
        }

        fun trainerItems() {
            // Collects the items trainers hold before anything is written.
            val used = mutableListOf<Int>()
            files.trainerItems(Narc(files.parties)) { val v = u16(files.parties, it); if (v != 0) used.add(v) }
            // Distinct, so each item is equally likely whatever its count.
            val pool = used.distinct()
            if (pool.isEmpty()) return   // no held items to draw from
            // Every item slot, including empty ones, gets a random item from the pool.
            files.trainerItems(Narc(files.parties)) { put16(files.parties, it, pool.random(rnd)) }
        }

        fun starters() {
            // OFF leaves newStarters as the originals.
            val pool: List<Int> = when (options.starters) {
                RomRandomizer.Starters.OFF -> return
                RomRandomizer.Starters.RANDOM ->
                    picker.themed(all.filter { it !in LEGENDARY })
                // Species that are no one's target, not legendary and with a target that itself
                // evolves.
                RomRandomizer.Starters.THREE_STAGE ->
                    // Unevolved, non-legendary species with two further
                    // evolution stages.
                    picker.themed(all.filter { sp ->
                        sp !in evolvedFrom && sp !in LEGENDARY &&
                            (evolvesTo[sp] ?: emptyList()).any { (evolvesTo[it] ?: emptyList()).isNotEmpty() }
                    })
            }
            val pick = pool.toMutableList()
            // Three distinct picks; fewer than three candidates makes random throw.
            val starters = (0 until 3).map { pick.random(rnd).also { p -> pick.remove(p) } }
            newStarters = starters

            // Offset-based games take 32-bit values in the starter overlay.
            game.starterOffsets.forEachIndexed { i, at -> put32(files.overlay, at, starters[i]) }
            // Script sites take 16-bit values; site.which selects the starter.
            files.scripts?.let { f -> files.scriptSites(f).forEach { (at, i) -> put16(f, at, starters[i]) } }
            game.packedStarters?.let { ps ->
                for (i in 0..2) {
                    // ARM9 copies always use 4-byte stride, whatever the overlay width.
                    ps.arm9Offset?.let { put32(files.arm9!!, it + i * 4, starters[i]) }
                    if (ps.width == 2) put16(files.packedOverlay!!, ps.overlayOffset + i * 2, starters[i])
                    else put32(files.packedOverlay!!, ps.overlayOffset + i * 4, starters[i])
                }
            }
            // Only games with a SpritePatch get the sprite code rewritten.
            game.sprites?.let { spritePatch(it) }
            game.text?.let { starterText(it, starters) }
        }

        fun spritePatch(p: SpritePatch) {
            // One entry per 16-bit Thumb halfword.
            val code = mutableListOf<Int>()
            // RAM address of the next instruction written.
            fun at() = files.overlayRam + p.at + code.size * 2
            // Thumb BL pair to a RAM address.
            fun bl(target: Int) {
                // Thumb BL counts from its address + 4; at 0x21D1000 to 0x21D291C the offset is
                // 0x1918.
                val off = target - (at() + 4)
                // High half takes offset bits 12..22 with 0xF000 and low half bits 1..11 with
                // 0xF800: 0x1918 gives 0xF001, 0xF88C.
                code.add(off shr 12 and 0x7ff or 0xf000)
                code.add(off shr 1 and 0x7ff or 0xf800)
            }
            // These three set r4 = r5 + 0x204 (0x81 << 2); r6 counts the three starters.
            code.add(0x2481)                                // mov r4, #0x81
            code.add(0x00a4)                                // lsl r4, r4, #2
            code.add(0x192c)                                // add r4, r5, r4
            code.add(0x2600)                                // mov r6, #0
            // Loop starts at halfword 4.
            val loop = code.size
            code.add(0x1c30)                                // mov r0, r6
            // Calls getSpecies with the index in r0.
            bl(p.getSpecies)
            code.add(0x1c02)                                // mov r2, r0
            code.add(0x1c20)                                // mov r0, r4
            code.add(0x1c29)                                // mov r1, r5
            // Calls makeSprite with r4, r5 and the species in r2.
            bl(p.makeSprite)
            code.add(0x3404)                                // add r4, #4
            code.add(0x3601)                                // add r6, #1
            code.add(0x2e03)                                // cmp r6, #3
            // Built at halfword 15 with PC at 17: 4 - 17 = -13 → 0xF3, so 0xDBF3 jumps back to
            // halfword 4.
            code.add(loop - (code.size + 2) and 0xff or 0xdb00)   // blt loop
            // The 16 halfwords are 32 bytes; a 42-byte site gets five NOPs.
            while (code.size * 2 < p.len) code.add(0x46c0)  // nop
            // len must be even and at least 32.
            check(code.size * 2 == p.len)
            // Halfwords go to overlay offset at, the same span hash clears.
            code.forEachIndexed { i, v -> put16(files.overlay, p.at + i * 2, v) }
        }

    

        fun starterText(t: StarterText, three: List<Int>) {
            // Hgss games take another layout; see heartGoldText.
            if (t.hgss) { heartGoldText(t, three); return }
            val msg = files.msg!!
            val narc = Narc(msg)
            // Species names come from a separate archive at t.path, member t.names.
            val data = cart.file(cart.fileId(t.path))
            val names = Narc(data).member(t.names)
            val bank = narc.member(t.bank)
            t.lines.forEachIndexed { i, line ->
                val ids = Gen4Text.codes(bank, line)
                // first "!" outside the 0xFFFE control sequences
                var bang = 0
                while (true) {
                    if (bang >= ids.size) { bang = -1; break }
                    // A 0xFFFE sequence spans 3 halfwords plus the count at +2.
                    if (ids[bang] == 0xFFFE) { bang += ids.getOrElse(bang + 2) { 0 } + 3; continue }
                    if (Gen4Text.charOf(ids[bang]) == "!") break
                    bang++
                }
                // The "!" must exist and not be first.
                check(bang > 0) { "no ! in line $line" }
                val newName = Gen4Text.codes(names, three[i]).takeWhile { it != 0xFFFF }
                // New name plus the original from "!" up to 0xFFFF: "X! …" becomes "<new>! …".
                Gen4Text.rewrite(bank, line, (newName + ids.drop(bang).takeWhile { it != 0xFFFF }).toIntArray())
            }
            // The edited bank goes back at its start in the message file.
            bank.copyInto(msg, narc.start(t.bank))
        }

        /** HeartGold/SoulSilver starter text: in [StarterText.lines] the name follows the text up
         *  to the first 0xFFFE token and is closed by the line's last plain character; in
         *  [StarterText.inBall] the name is everything before " is". */
        fun heartGoldText(t: StarterText, three: List<Int>) {
            val msg = files.msg!!
            val narc = Narc(msg)
            // Names come from the message archive itself; t.path is not read here.
            val names = narc.member(t.names)
            val bank = narc.member(t.bank)
            t.lines.forEachIndexed { i, line ->
                val ids = Gen4Text.codes(bank, line)
                // The first 0xFFFE must exist and not be the first code.
                val tokEnd = ids.indexOf(0xFFFE); check(tokEnd > 0) { "no name in line $line" }
                // Throws when the line has no plain characters.
                val suffix = plainCodes(ids).last() // last plain character of the line
                val newName = Gen4Text.codes(names, three[i]).takeWhile { it != 0xFFFF }
                // Everything from the first token on is replaced by the name and the line's last
                // plain character.
                Gen4Text.rewrite(bank, line,
                    (ids.take(tokEnd) + newName + suffix).toIntArray())
            }
            t.inBall.forEachIndexed { i, line ->
                val spec = plainCodes(Gen4Text.codes(bank, line))
                // the species name ends where " is" begins
                val start = (0 until spec.size - 2).first {
                    Gen4Text.charOf(spec[it]) == " " &&
                        Gen4Text.charOf(spec[it + 1]) == "i" && Gen4Text.charOf(spec[it + 2]) == "s"
                }
                val newName = Gen4Text.codes(names, three[i]).takeWhile { it != 0xFFFF }
                // New name followed by the original text from " is" on.
                Gen4Text.rewrite(bank, line, (newName + spec.drop(start)).toIntArray())
            }
            bank.copyInto(msg, narc.start(t.bank))
        }

        /** The plain character codes of a line: stops at the 0xFFFF terminator and skips the
         *  0xFFFE control sequences. */
        private fun plainCodes(ids: IntArray): List<Int> {
            // [0x41, 0xFFFE, 0x100, 2, a, b, 0x42, 0xFFFF]: at 1 the jump is 2 + 2 + 1 = 5 to
            // index 6, giving [0x41, 0x42].
            val out = ArrayList<Int>()
            var j = 0
            while (j < ids.size) {
                when (ids[j]) {
                    0xFFFF -> break
                    0xFFFE -> j += 2 + (ids.getOrElse(j + 2) { 0 }) + 1 // <FFFE type count args…> skipped
                    else -> { out.add(ids[j]); j++ }
                }
            }
            return out
        }

        // ---------- Wild ----------

        fun wild() {
            // OFF leaves every encounter unchanged.
            if (options.wild == RomRandomizer.Wild.OFF) return
            val global =
                if (options.wild == RomRandomizer.Wild.GLOBAL) {
                    // GLOBAL maps each species once, not reusing picks until left runs out; then
                    // the whole pool is used.
                    val left = pool.toMutableList()
                    all.associateWith {
                        val p = picker.pick(it, wild = true, from = left.ifEmpty { pool })
                        left.remove(p); p
                    }
                } else emptyMap()
            // encounterSites visits members in order, so per-area state is reset when the member
            // changes.
            var groupTemp = HashMap<Pair<Int, SpeciesPicker.Habitat>, Int>() // per_area cache per group
            var usedTemp = HashSet<Int>()                         // no_duplicates this group
            var curGroup = -1
            val encNarc = Narc(files.enc)
            // Zones are read from encounter bytes before any slot is written.
            val z =
                if (options.zones == RomRandomizer.Zones.OFF) emptyMap()
                else picker.zones(zoneAreas(game, files, encNarc), options.zones, game.gen)
            encounterSites(game.gen, encNarc, { r, p, slot ->
                if (r != curGroup) { curGroup = r; groupTemp = HashMap(); usedTemp = HashSet() }
                val w32 = slot == 4
                val dex = if (w32) u32(files.enc, p) else u16(files.enc, p)
                val mask = speciesMask(game.gen)
                val stock = dex and mask
                // Empty or out-of-range slots are left as they are.
                if (stock < 1 || stock > game.speciesCount) return@encounterSites
                val rel = p - encNarc.start(r)
                val hab = habitatAt(game.gen, game.hgss, rel)
                val zn = z[r]
                // A zone need, when present, overrides the habitat restriction below.
                val zneed = zn?.let { picker.zoneNeed(it, hab == SpeciesPicker.Habitat.WATER, game.gen) }
                // Habitats apply only when the option is on and there is no zone need; otherwise
                // LAND types are used.
                val h = if (options.habitats && zneed == null) hab else SpeciesPicker.Habitat.LAND
                // With noDuplicates, species already placed in this area are excluded.
                val drawFrom = if (options.noDuplicates) usedTemp else emptySet()
                val pick = when (options.wild) {
                    RomRandomizer.Wild.RANDOM -> picker.pick(stock, drawFrom, wild = true, only = h.types(game.gen), need = zneed)
                    // PER_AREA gives one replacement per original species and habitat within an
                    // area.
                    RomRandomizer.Wild.PER_AREA -> groupTemp.getOrPut(stock to h) { picker.pick(stock, drawFrom, wild = true, only = h.types(game.gen), need = zneed) }
                    else -> global.getValue(stock)
                }
                // remembered for the no-duplicates option
                usedTemp.add(pick)
                // Written at the slot's width; bits above the species mask are not kept.
                if (w32) put32(files.enc, p, pick) else put16(files.enc, p, pick)
            }, game.hgss)
        }

        // ---------- Trainers ----------

        /** Randomizes trainer parties; boss classes draw from the theme types of [SpeciesPicker.themes]. */
        fun trainers() {
            val themeSets = ArrayList<Int>(PokeType.entries.size)
            // !! throws if any PokeType has no id for this generation.
            for (it in PokeType.entries) themeSets.add(it.id(game.gen)!!)
            val hostsByClass = LinkedHashMap<Int, MutableList<Int>>()
            // Collects the current species of each boss class, per class.
            files.trainerMonsOf(Narc(files.parties)) { t, monAt, _ -> val trClass = files.trainerClass(t); if (trClass in game.bossClasses) hostsByClass.getOrPut(trClass){ArrayList()}.add(u16(files.parties, monAt + 4) and speciesMask(game.gen)) }
            // Maps boss classes to theme types; other classes have none.
            val themes = picker.themes(hostsByClass, options.bossTypes, themeSets)
            files.trainerMonsOf(Narc(files.parties)) { t, monAt, moveAt ->
                val specAt = monAt + 4
                val spec = u16(files.parties, specAt) and speciesMask(game.gen)
                // Out-of-range species stay untouched.
                if (spec < 1 || spec > game.speciesCount) return@trainerMonsOf
                // Rival rows are left for rivals().
                if (monAt in rivalPlan) return@trainerMonsOf // rival row already written
                // Null for non-boss classes, so only boss classes are limited to their theme.
                val theme = themes[files.trainerClass(t)]
                val pick = picker.pick(
                    spec,
                    keepType = options.trainersKeepType,
                    only = theme?.let{setOf(it)},
                )
                put16(files.parties, specAt, pick)
                // Gen 5 also clears +6..+7 when the species changes.
                if (game.gen == 5) put16(files.parties, monAt + 6, 0)
                if (moveAt >= 0) {
                    // Moves are redrawn from the new species' learnset at the row's level.
                    val mons = movesAt(pick, files.parties[monAt + 2].toInt() and 0xFF)
                    repeat(4) { put16(files.parties, moveAt + it * 2, mons.getOrElse(it) { 0 }) }
                }
            }
        }

        // ---------- Learnsets ----------

        /** The last four moves [species] knows at [level]. */
        fun movesAt(species: Int, level: Int): List<Int> = knownAt(species, level).takeLast(4)

        /** Moves learned up to [level], in learnset order without repeats (Gen V: 16-bit move +
         *  16-bit level; Gen IV: move in the low 9 bits, level above). */
        fun knownAt(species: Int, level: Int): List<Int> {
            // Read through a new Narc over the live learn buffer, so randomized learnsets are
            // used.
            val bytes = learn.member(species)
            val known = ArrayList<Int>()
            val step = if (game.gen == 5) 4 else 2
            var at = 0
            while (at + step <= bytes.size && u16(bytes, at) != 0xFFFF) {
                // Gen 4 entry 0x0A21 gives move 0x21 (33) and level 0x0A21 >> 9 = 5.
                val move = if (game.gen == 5) u16(bytes, at) else u16(bytes, at) and 0x1FF
                val learnedAt = if (game.gen == 5) u16(bytes, at + 2) else u16(bytes, at) shr 9
                // Stops at the first higher level, so entries must be in level order.
                if (learnedAt > level) break
                // A move learned twice is kept at its first place.
                if (move !in known) known.add(move)
                at += step
            }
            return known
        }
    

    }

    /** Species lookups in the given sets, plus trainer teams and a [RandomizedGuide]. */
    class Shuffle(val game: Game, private val sets: List<ByteArray>,
        private val teams: Map<Int, List<TrainerMon>>, items: Map<Int, Int> = emptyMap(),
        gifts: Map<Int, Int> = emptyMap(),
    ) {
        /**
         * The guide is built once from the ball items and static map given.
         */
        val guide = RandomizedGuide(items, null, gifts, true)
        /** Species stored at [offset] of set [set], or null when the set or offset is out of range. */
        fun speciesAt(set: Int, offset: Int): Int? {
            val bytes = sets.getOrNull(set) ?: return null
            return when {
                // Gen 5 and hgss read 2-byte fields masked like speciesMask; gen 4 reads 4 bytes
                // unmasked.
                game.gen == 5 -> if (offset + 2 > bytes.size) null else u16(bytes, offset) and 0x7FF
                game.hgss -> if (offset + 2 > bytes.size) null else u16(bytes, offset) and 0x3FF
                else -> if (offset + 4 > bytes.size) null else u32(bytes, offset)
            }
        }

        fun gen5Species(set: Int, block: Int, slot: Int): Int? {
            val bytes = sets.getOrNull(set) ?: return null
            // A set smaller than one block gives null.
            val blocks = bytes.size / 232; if (blocks == 0) return null
            // A one-block set always reads block 0; block 1, slot 3 of a larger set is offset 232
            // + 8 + 12 = 252.
            val want = if (blocks == 1) 0 else block
            return speciesAt(set, want * 232 + 8 + slot * 4)
        }

        /**
         * Null for trainers readShuffle did not read.
         */
        fun team(trainer: Int): List<TrainerMon>? = teams[trainer]
    }

    /** @param path file holding the species-name table (not used for [hgss]);
     *  @param bank message bank with the starter lines;
     *  @param lines message ids in that bank;
     *  @param names the species-name table;
     *  @param inBall lines where the species name stands before " is" (only [hgss]);
     *  @param hgss HeartGold/SoulSilver text layout, see [Run.heartGoldText]. */
    class StarterText(
        val path: String, val bank: Int, val lines: List<Int>,
        val names: Int, val inBall: List<Int> = emptyList(), val hgss: Boolean = false,
    )
}
