/*
 * Rewrites a 16 MiB cartridge image for one of the supported releases, changing species, moves,
 * items, evolutions and text at fixed table sites, driven only by the ROM, an Options value and a
 * seed. A release is found from its header and then accepted only if its SHA-1 matches either the
 * retail image or the "made" hash, which is taken with every writable byte range zeroed. A Reader
 * walks the cart's little-endian tables and pointers (wild tables, map events, trainer parties,
 * learnsets, evolutions), and Run extends it with the randomization steps, which run in a fixed
 * order where each step reads what earlier steps wrote. After a run, randomize re-hashes the
 * output with the same zeroed ranges and throws if any byte outside those ranges changed. Separate
 * entry points (guide, view, zoneAreas) only read a cart and report what it holds now.
 */
package com.garromex.app.companion.data

import kotlin.random.Random
import okio.Buffer
import okio.ByteString.Companion.toByteString

/**
 * Randomizes a Gen 3 ROM (FireRed, LeafGreen, Ruby, Sapphire, Emerald).
 *
 * The output depends only on the ROM, the options and the seed.
 */
object RomRandomizer {

  /**
   * Bytes per species in the base-stat table: six stat bytes at +0..5, two type bytes at +6 and
   * +7, two held-item words at +12..15 and two ability bytes at +22 and +23.
   */
  private const val BASE_STRIDE = 28
  /**
   * Five evolution slots of 8 bytes per species: method word at +0, parameter at +2, target
   * species at +4.
   */
  private const val EVO_STRIDE = 40
  /**
   * Item ids are valid in 1 until this value, so 1..376.
   */
  private const val ITEM_COUNT = 377
  /**
   * Bytes per item record; the pocket byte sits at +26, and wildItems also requires the byte at
   * +18 to be nonzero.
   */
  private const val ITEM_STRIDE = 44
  private const val MOON_STONE = 94
  /**
   * Bytes per move record: power at +1, type at +2, and the byte at +3 is passed to BestMoves.
   */
  private const val MOVE_STRIDE = 12
  /**
   * A name slot is 11 bytes, but speciesName reads at most 10 of them before a 0xFF terminator.
   */
  private const val NAME_LEN = 11
  /**
   * 16 MiB; header rejects any image of another size.
   */
  private const val SIZE = 16777216
  /**
   * Upper bound for species ids read from slots; values outside 1..411 are treated as empty and
   * left untouched.
   */
  private const val SPECIES = 411
  private const val SUN_STONE = 93
  /**
   * Count of TM entries rewritten; 50 moves of 2 bytes each give the 100-byte ranges registered in
   * sites.
   */
  private const val TMS = 50
  /**
   * Bytes per in-game trade record; the offered species is at +12 and the requested species at
   * +56.
   */
  private const val TRADE_STRIDE = 60
  /**
   * Bytes per trainer: party type at +0, class at +1, name bytes at +4..15, party size at +32,
   * party pointer at +36.
   */
  private const val TRAINER_STRIDE = 40

  /**
   * Every flag defaults so that a bare Options() already randomizes starters, wild slots and
   * trainers.
   */
  data class Options(
    val starters: Starters = Starters.THREE_STAGE,
    val wild: Wild = Wild.PER_AREA,
    val trainers: Boolean = true,
    val similarStrength: Boolean = true,
    val noLegendaries: Boolean = true,
    val fieldItems: Boolean = false,
    val trainerItems: Boolean = false,
    val baseStats: Boolean = false,
    val learnsets: Boolean = false,
    val levelScale: Int = 0,
    val noDuplicates: Boolean = false,
    val allCatchable: Boolean = false,
    val trainersKeepType: Boolean = false,
    /** One type for every pick, or null. */
    val monotype: PokeType? = null,
    /** Gift/static Pokemon and in-game trades. */
    val gifts: Boolean = false,
    val evolutions: Boolean = false,
    val abilities: Boolean = false,
    val bossTypes: BossTypes = BossTypes.OFF,
    /** Rivals' teams follow the new starters. */
    val rivalStarter: Boolean = false,
    val wildLevelScale: Int = 0,
    val habitats: Boolean = false,
    val zones: Zones = Zones.OFF,
    val easyEvolutions: Boolean = false,
    val wildItems: Boolean = false,
    val tmMoves: Boolean = false,
    val tmLearners: Boolean = false,
    val toughTrainers: Boolean = false,
  ) {
    /**
     * True when at least one option writes to the cart. Flags that only shape picks
     * (similarStrength, noLegendaries, noDuplicates, allCatchable, trainersKeepType, monotype,
     * habitats, zones, bossTypes) do not count on their own, and rivalStarter counts only when
     * starters are randomized.
     */
    val changesSomething: Boolean
      get() = starters != Starters.OFF || wild != Wild.OFF || trainers || fieldItems ||
        trainerItems || baseStats || learnsets || levelScale > 0 || gifts || evolutions ||
        abilities || wildLevelScale > 0 || easyEvolutions || wildItems || tmMoves || tmLearners ||
        toughTrainers || (rivalStarter && starters != Starters.OFF)
  }

  /**
   * OFF leaves the starters alone; RANDOM draws from all non-legendary species; THREE_STAGE draws
   * only first stages whose evolution has a further evolution.
   */
  enum class Starters { OFF, RANDOM, THREE_STAGE }

  /**
   * Anything but OFF makes wild() ask the picker for per-section zone plans.
   */
  enum class Zones { OFF, RANDOM, TERRAIN }

  /**
   * Passed unchanged to picker.themes to decide one type per boss key.
   */
  enum class BossTypes { OFF, OWN, RANDOM }

  /**
   * RANDOM picks per slot, PER_AREA keeps one mapping per encounter table, GLOBAL keeps one
   * mapping for the whole cart.
   */
  enum class Wild { OFF, RANDOM, PER_AREA, GLOBAL }

  /** Everything that differs per release: table offsets, trainer classes and text sites. */
  class Game(
    val code: String,
    val rev: Int,
    val title: String,
    /** SHA-1 of the untouched retail ROM. */
    val retailSha1: String,
    /** SHA-1 of a randomized ROM with every site the randomizer may write zeroed (see [madeHash]). */
    val madeSha1: String,
    val trainers: Int,
    val trainerCount: Int,
    val learnsets: Int,
    val evolutions: Int,
    val baseStats: Int,
    val wildHeaders: Int,
    /** (starter slot 0/1/2, offset of its species) per site. */
    val starterSites: List<Pair<Int, Int>>,
    /** Offsets of the text that names the chosen starter, one per slot. */
    val starterLines: List<Int> = emptyList(),
    val speciesNames: Int = 0,
    val items: Int,
    val battleMoves: Int,
    val mapGroups: Int,
    val keyPocket: Int,
    val bossClasses: Set<Int> = emptySet(),
    val rivalClasses: Set<Int> = emptySet(),
    /** Every copy of the TM move table; all of them are rewritten. */
    val tmMoves: List<Int> = emptyList(),
    /** 8 bytes per species, one bit per TM. */
    val tmLearnsets: Int = 0,
    val tradeTable: Int = 0,
    /** One pair per in-game trade, in table order. */
    val tradeRetail: List<Pair<Int, Int>> = emptyList(),
  )

  /**
   * Trainer class bytes (trainer record +1) treated as bosses and rivals on the two releases with
   * code prefix BP other than BPEE.
   */
  private val FRLG_BOSSES = setOf(84, 87, 90)
  private val FRLG_RIVALS = setOf(81, 89, 90)
  private val RS_BOSSES = setOf(25, 24, 32)
  private val RS_RIVALS = setOf(46)

  /**
   * Matched by header on code and rev; the positional arguments follow the Game constructor order:
   * hashes, trainers, trainerCount, learnsets, evolutions, baseStats, wildHeaders, starter sites,
   * starter lines, species names, items, battleMoves, mapGroups, keyPocket.
   */
  val GAMES: List<Game> = listOf(
    Game(
      "BPRE", 1, "FireRed", "dd5945db9b930750cb39d00c84da8571feebf417",
      "52c93fb53e73cfa1b877c830b4621daab101e46b", 2353976, 743, 2480164, 2463684, 2443252, 3972392,
      oaksLab(1481773), listOf(1630961, 1630736, 1630851), 2383696, 4042904, 2428020, 3483416, 2,
      FRLG_BOSSES, FRLG_RIVALS, listOf(4564484, 4565100), 2436152, 2543612,
      listOf(122 to 63, 124 to 61, 29 to 32, 83 to 21, 30 to 33, 108 to 55, 101 to 26, 114 to 48, 86 to 77),
    ),
    Game(
      "BPGE", 1, "LeafGreen", "7862c67bdecbe21d1d69ce082ce34327e1c6ed5e",
      "5a815a0d8e07a971226ae9e4b64482c418382fe5", 2353940, 743, 2480132, 2463652, 2443216, 3971940,
      oaksLab(1481737), listOf(1630925, 1630700, 1630815), 2383660, 4042452, 2427984, 3483384, 2,
      FRLG_BOSSES, FRLG_RIVALS, listOf(4562996, 4563612), 2436116, 2543580,
      listOf(122 to 63, 124 to 61, 32 to 29, 83 to 21, 33 to 30, 108 to 80, 101 to 26, 114 to 48, 86 to 77),
    ),
    Game(
      "AXVE", 2, "Ruby", "5b64eacf892920518db4ec664e62a086dd5f5bc8",
      "4bbf1b48400c54242c7b4cd69076fd1795a44b0e", 2032916, 694, 2128864, 2112384, 2092080, 3789932,
      starterMon(4159200),
      items = 3954048, battleMoves = 2076996, mapGroups = 3179936, keyPocket = 5,
      bossClasses = RS_BOSSES, rivalClasses = RS_RIVALS, tmMoves = listOf(3630364),
      tmLearnsets = 2085128, tradeTable = 2185948,
      tradeRetail = listOf(335 to 364, 315 to 25, 222 to 182),
    ),
    Game(
      "AXPE", 2, "Sapphire", "89b45fb172e6b55d51fc0e61989775187f6fe63c",
      "cabc26796093aca0bd4f3f982fbb0d8eef6f497f", 2032804, 694, 2128752, 2112272, 2091968, 3789492,
      starterMon(4159292),
      items = 3954140, battleMoves = 2076884, mapGroups = 3179824, keyPocket = 5,
      bossClasses = RS_BOSSES, rivalClasses = RS_RIVALS, tmMoves = listOf(3630252),
      tmLearnsets = 2085016, tradeTable = 2185836,
      tradeRetail = listOf(335 to 364, 315 to 25, 222 to 182),
    ),
    Game(
      "BPEE", 0, "Emerald", "f3ae088181bf583e55daf962a92bb46f4f1d07b7",
      "d2b5dff56d8741616a3094ae63e837fc8feb489d", 3211312, 855, 3314556, 3298076, 3277772, 5582152,
      starterMon(5971448),
      items = 5781920, battleMoves = 3262616, mapGroups = 4744568, keyPocket = 5,
      bossClasses = setOf(32, 31, 38), rivalClasses = setOf(50, 65), tmMoves = listOf(6380436, 6381632),
      tmLearnsets = 3270808, tradeTable = 3378896,
      tradeRetail = listOf(298 to 392, 353 to 386, 116 to 395, 52 to 315),
    ),
  )

  /**
   * Ids 1..354 without 165, 353 moves in all; the pool for learnsets and TMs.
   */
  private val MOVES = (1..354).filter { it != 165 }
  /**
   * Item ids that keeps() never lets move.
   */
  private val HM_ITEMS = 339..346
  /**
   * Excluded from wild held items.
   */
  private val MAIL = 121..132
  /**
   * Passed to EasyEvolutions as the stone list, in this order.
   */
  private val GEN3_STONES = listOf(97, 96, 95, 98, 94, 93)
  /**
   * Species ids 1..251 and 277..411, skipping 252..276: 251 + 135 = 386 ids; every per-species
   * loop walks only these.
   */
  private val ALL = (1..251) + (277..411)
  /**
   * Dropped from the picker pool when noLegendaries is set, and always dropped from starter pools.
   */
  private val LEGENDARY = setOf(144, 145, 146, 150, 151, 243, 244, 245, 249, 250, 251) + (401..410)

  /** FireRed/LeafGreen: two species sites per starter in Oak's lab. */
  private fun oaksLab(at: Int): List<Pair<Int, Int>> = listOf(
    0 to at, 0 to at + 466,
    1 to at + 5, 1 to at + 515,
    2 to at + 520, 2 to at + 461,
  )

  /** Ruby/Sapphire/Emerald: three consecutive species. */
  private fun starterMon(at: Int): List<Pair<Int, Int>> = listOf(0 to at, 1 to at + 2, 2 to at + 4)

  /**
   * Little-endian 16-bit read, for example bytes 0x34 0x12 give 0x1234.
   */
  private fun r16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

  /**
   * Only a 16 MiB image can match; the four code bytes are 172..175 (decodeToString's end is
   * exclusive) and the revision is the byte at 188.
   */
  private fun header(rom: ByteArray): Game? {
    if (rom.size != SIZE) return null
    val code = rom.decodeToString(172, 176)
    val rev = rom[188].toInt() and 0xff
    return GAMES.firstOrNull { it.code == code && it.rev == rev }
  }

  /**
   * Accepts either a retail image or one this randomizer already made, so a randomized cart can be
   * randomized again; a null madeHash never equals the stored hash.
   */
  fun gameOf(rom: ByteArray): Game? {
    val g = header(rom) ?: return null
    return g.takeIf { sha1(rom) == it.retailSha1 || madeHash(rom, it) == it.madeSha1 }
  }

  /** Field and hidden items, trades and gifts as they stand on this cart. */
  fun guide(rom: ByteArray, g: Game): RandomizedGuide {
    // Base added to a hidden item's byte at +10 so that hidden items get keys apart from the
    // item-ball keys taken from the object rows.
    val hiddenBase = when (g.code.take(3)) {
      "AXP" -> 600
      "AXV" -> 600
      "BPG" -> 1000
      "BPR" -> 1000
      else -> 500
    }
    // Takes an offset already converted by Reader.ptr, so anything negative or past the end is not
    // a pointer.
    fun isPtr(i: Int) = i >= 0 && i < rom.size
    val reader = Reader(rom)
    val items = HashMap<Int, Int>()
    // Up to 64 map groups, stopping at the first group entry that does not point into the image.
    for (group in 0 until 64) {
      if (!isPtr(reader.ptr(g.mapGroups + group * 4))) break
      val maps = reader.ptr(g.mapGroups + group * 4)
      for (num in 0 until 256) {
        val slot = maps + num * 4
        if (!isPtr(reader.ptr(slot))) break
        val events = reader.ptr(reader.ptr(slot) + 4)
        if (!isPtr(events)) continue
        val objects = reader.ptr(events + 4)
        if (isPtr(objects)) {
          for (i in 0 until reader.u8(events)) {
            val row = objects + i * 24
            val script = reader.ptr(row + 16)
            // Matches only the opening bytes of an item-ball script; unlike Reader.fieldItems it
            // does not check the count part.
            if (isPtr(script) && script + 12 <= rom.size && reader.u8(script) == 0x1A &&
              reader.u16(script + 1) == 0x8000 && reader.u8(script + 5) == 0x1A
            ) {
              // Keyed by the object's word at +20; the value is the item word the script carries
              // at +3.
              items[reader.u16(row + 20)] = reader.u16(script + 3)
            }
          }
        }
        val bg = reader.ptr(events + 16)
        if (isPtr(bg)) {
          for (i in 0 until reader.u8(events + 3)) {
            val at = bg + i * 12
            if (reader.u8(at + 5) == 7) {
              val item = reader.u16(at + 8)
              // Ids outside 1..376 are ignored.
              if (item in 1 until ITEM_COUNT) items[reader.u8(at + 10) + hiddenBase] = reader.u16(at + 8)
            }
          }
        }
      }
    }
    // Keyed by the retail pair as "first/second", so the key stays the same whatever the cart now
    // holds; the value is the current (offered, requested) pair.
    val trades = g.tradeRetail.withIndex().associate { (i, pair) ->
      val at = g.tradeTable + i * TRADE_STRIDE
      "${pair.first}/${pair.second}" to (r16(rom, at + 12) to r16(rom, at + 56))
    }
    return RandomizedGuide(items, trades, giftsNow(rom, g), true)
  }

  /** Species now at each static site whose original species appears only once. */
  private fun giftsNow(rom: ByteArray, g: Game): Map<Int, Int> {
    // A species that appears at two static sites would give an ambiguous key, so only species
    // listed once are reported, read from each entry's first write site.
    val species = staticSpecies(g)
    val sites = statics(g)
    return species.indices
      .filter { i -> species.count { it == species[i] } == 1 }
      .associate { i -> species[i] to r16(rom, sites[i][0]) }
  }

  /** A cart this randomizer made: it hashes as made, and is not the retail ROM. */
  fun recognise(rom: ByteArray): Game? {
    // True only for a cart whose made hash matches and whose full hash differs from retail, so an
    // untouched image is never reported as made.
    val g = header(rom) ?: return null
    if (g.madeSha1.isNotEmpty() && madeHash(rom, g) == g.madeSha1 && sha1(rom) != g.retailSha1) return g
    return null
  }

  /**
   * Returns null for an unrecognized image; the input array is never written, only its copy.
   */
  fun randomize(rom: ByteArray, options: Options, seed: Long): ByteArray? {
    val g = gameOf(rom) ?: return null
    val out = rom.copyOf()
    Run(g, out, options, Random(seed)).all()
    // Re-hashing with every writable range zeroed catches any write outside sites(); check throws
    // IllegalStateException rather than returning a bad cart.
    check(madeHash(out, g) == g.madeSha1) { "randomizer wrote outside its sites" }
    // When RandomizedRetail.matchStream gives null for the output, the release must have no
    // RANDOMIZED_RETAIL entry for this code and rev, or check throws.
    if (RandomizedRetail.matchStream(g.code, g.rev, out.size.toLong()) { Buffer().write(out) } == null) {
      check(RANDOMIZED_RETAIL.none { it.code == g.code && it.rev == g.rev }) { "not randomized retail" }
    }
    return out
  }

  /**
   * Lowercase hex SHA-1 of the whole array, via okio.
   */
  fun sha1(b: ByteArray): String = b.toByteString().sha1().hex()

  /** SHA-1 with every site the randomizer may write zeroed, plus the header bytes 196..201; null when the tables don't fit. */
  internal fun madeHash(rom: ByteArray, game: Game): String? = runCatching {
    val holes = sites(rom, game)
    val copy = rom.copyOf()
    for (range in holes) for (i in range) copy[i] = 0
    for (i in 196 until 202) copy[i] = 0
    sha1(copy)
  }.getOrNull()

  internal fun zoneAreas(rom: ByteArray, g: Game): List<SpeciesPicker.Zone<Int>> = Reader(rom).zoneAreas(g)

  /**
   * Read-only snapshot of the cart for callers that compare or display it; nothing here writes.
   */
  internal fun view(rom: ByteArray, g: Game): CartView {
    val r = Reader(rom)
    val byTable = LinkedHashMap<Int, MutableList<Int>>()
    // Species grouped per encounter table in first-visit order; a table shared by maps appears
    // once.
    r.wildSlots(g.wildHeaders) { at, table -> byTable.getOrPut(table) { ArrayList() }.add(r.u16(at + 2)) }
    val parties = ArrayList<Pair<Int, Int>>()
    val bossKeys = ArrayList<String?>()
    val rivals = ArrayList<Boolean>()
    // Each party member contributes (species at +4, level at +2), with its boss key and rival flag
    // at the same index.
    r.trainerMonsOf(g) { trainer, at, _ ->
      parties.add(r.u16(at + 4) to r.u16(at + 2))
      // Non-boss trainers get a null key so that bossKeys stays aligned with parties.
      bossKeys.add(r.bossKey(trainer).takeIf { r.trainerClass(trainer) in g.bossClasses })
      rivals.add(r.trainerClass(trainer) in g.rivalClasses)
    }
    val evolutions = ArrayList<Triple<Int, Int, Int>>()
    // The callback offset points at the target word, so at - 4 is the slot's method word.
    r.evolutionTargets(g) { species, at -> evolutions.add(Triple(species, r.u16(at - 4), r.u16(at))) }
    val abilities = ALL.associateWith { s -> (22..23).map { r.u8(g.baseStats + s * BASE_STRIDE + it) } }
    val levels = ArrayList<Int>()
    // Both level bytes of every slot, so this list is twice the number of slots.
    r.wildSlots(g.wildHeaders) { at, _ ->
      levels.add(r.u8(at))
      levels.add(r.u8(at + 1))
    }
    val water = ArrayList<Int>()
    // Table offsets 8 and 16 are the ones treated as water throughout.
    r.wildTables(g.wildHeaders) { at, _, offset, _ ->
      if (offset == 8 || offset == 16) water.add(r.u16(at + 2))
    }
    // The species at the first site listed for slots 0, 1 and 2.
    val starters = (0 until 3).map { slot -> r.u16(g.starterSites.first { it.first == slot }.second) }
    val areas = LinkedHashMap<String, MutableList<Int>>()
    // Keys look like "section:land" or "section:water", with offsets 8 and 16 counted as water.
    r.wildTables(g.wildHeaders) { at, _, offset, map ->
      val key = "${r.mapSec(g, map)}:${if (offset != 8 && offset != 16) "land" else "water"}"
      areas.getOrPut(key) { ArrayList() }.add(r.u16(at + 2))
    }
    // Cave sections as "key:land" strings so they can be matched against the areas keys.
    val caves = r.zoneAreas(g)
      .filter { it.terrain == SpeciesPicker.Habitat.CAVE }
      .map { "${it.key}:land" }
      .toSet()
    return CartView(
      byTable.values.toList(),
      parties,
      { s -> setOf(r.u8(g.baseStats + s * BASE_STRIDE + 6), r.u8(g.baseStats + s * BASE_STRIDE + 7)) },
      evolutions,
      abilities,
      levels,
      water,
      bossKeys,
      rivals,
      starters,
      areas,
      caves,
    )
  }

  /** Every write site of each static encounter. */
  internal fun statics(g: Game): List<IntArray> =
    RANDOMIZER_STATICS[g.code + g.rev].orEmpty().map { it.copyOfRange(1, it.size) }

  /** The original species of each static encounter. */
  internal fun staticSpecies(g: Game): List<Int> =
    RANDOMIZER_STATICS[g.code + g.rev].orEmpty().map { it[0] }

  /** Every byte range the randomizer may write. */
  internal fun sites(rom: ByteArray, g: Game): List<IntRange> {
    // Every range here is zeroed by madeHash, so anything Run writes must fall inside one of them.
    val r = Reader(rom)
    val out = ArrayList<IntRange>()
    for ((_, at) in g.starterSites) out.add(at..at + 1)
    // Same scan as starterLine: to the first 0xFF, then through the run of 0xFF that follows,
    // capped at 512 bytes, so rewritten text and its padding stay inside.
    for (line in g.starterLines) {
      var end = line
      while (r.u8(end) != 0xff && end - line < 512) end++
      while (r.u8(end + 1) == 0xff && end - line < 512) end++
      out.add(line..end)
    }
    // Four bytes per slot: both level bytes and the species word.
    r.wildSlots(g.wildHeaders) { at, _ -> out.add(at..at + 3) }
    // Level, species and held-item words of each member, plus the 8 bytes of four move words when
    // the party carries moves.
    r.trainerMons(g) { at, moves ->
      out.add(at..at + 1)
      out.add(at + 2..at + 3)
      out.add(at + 4..at + 5)
      if (moves >= 0) out.add(moves until moves + 8)
    }
    r.trainerItems(g) { at -> out.add(at..at + 1) }
    // The six stat bytes that baseStats shuffles.
    for (s in ALL) out.add(g.baseStats + s * BASE_STRIDE until g.baseStats + s * BASE_STRIDE + 6)
    for (s in ALL) out.add(g.baseStats + s * BASE_STRIDE + 22..g.baseStats + s * BASE_STRIDE + 23)
    // From at - 4 through at + 1: the method, parameter and target words that easyEvolutions and
    // evolutions rewrite.
    r.evolutionTargets(g) { _, at -> out.add(at - 4..at + 1) }
    // The two held-item words at +12..15 that wildItems writes.
    for (s in ALL) out.add(g.baseStats + s * BASE_STRIDE + 12..g.baseStats + s * BASE_STRIDE + 15)
    for (at in g.tmMoves) out.add(at until at + 100)
    if (g.tmLearnsets != 0) {
      // Fifty TM bits need 7 bytes (56 bits), so only the first 7 of each 8-byte row can change.
      for (s in ALL) out.add(g.tmLearnsets + s * 8 until g.tmLearnsets + s * 8 + 7)
    }
    r.learnsetEntries(g) { at -> out.add(at..at + 1) }
    r.fieldItems(g) { at -> out.add(at..at + 1) }
    for (sites in statics(g)) for (at in sites) out.add(at..at + 1)
    for (i in g.tradeRetail.indices) {
      val at = g.tradeTable + i * TRADE_STRIDE
      out.add(at + 12..at + 13)
      out.add(at + 56..at + 57)
    }
    // Any range outside the image or 512 bytes or longer means the offsets don't belong to this
    // cart; require throws IllegalArgumentException.
    require(out.all { it.first >= 0 && it.last < rom.size && it.last - it.first < 512 }) {
      "not this game's tables"
    }
    return out
  }

  /** Text in the game's character encoding. */
  private fun enc(s: String): ByteArray = ByteArray(s.length) { i ->
    val c = s[i]
    // Letters are shifted by a fixed amount, for example 'A' (65) becomes 187 and 'a' (97) becomes
    // 213; any character not listed throws.
    when (c) {
      in 'A'..'Z' -> c.code + 122
      in 'a'..'z' -> c.code + 116
      ' ' -> 0
      '.' -> 0xAD
      ',' -> 0xB8
      '?' -> 0xAC
      '\'' -> 0xB4
      else -> error("no glyph for $c")
    }.toByte()
  }

  /**
   * Little-endian reads; ptr subtracts 0x8000000 from a 32-bit value, so an address below that
   * base comes out negative and callers treat it as no pointer.
   */
  internal open class Reader(val b: ByteArray) {
    fun u8(at: Int) = b[at].toInt() and 0xff
    fun u16(at: Int) = u8(at) or (u8(at + 1) shl 8)
    fun ptr(at: Int) = (u16(at) or (u16(at + 2) shl 16)) - 0x8000000

    /** Every wild slot once; a table shared between maps is visited only the first time. */
    fun wildSlots(headers: Int, each: (Int, Int) -> Unit) =
      wildTables(headers) { at, table, _, _ -> each(at, table) }

    /**
     * Header entries are 20 bytes each, and the list ends at an entry whose first two bytes are
     * both 0xFF.
     */
    fun wildTables(headers: Int, each: (Int, Int, Int, Int) -> Unit) {
      var entry = headers
      val seen = HashSet<Int>()
      while (!(u8(entry) == 0xff && u8(entry + 1) == 0xff)) {
        // (header offset, slot count) per encounter table; every slot is 4 bytes.
        for ((offset, per) in listOf(4 to 12, 8 to 5, 12 to 5, 16 to 10)) {
          val infoAt = ptr(entry + offset)
          // A zero first byte at the info pointer, or an info pointer too near the end, skips that
          // table.
          if (infoAt < 0) continue
          if (infoAt >= b.size - 8 || b[infoAt].toInt() == 0) continue
          val table = ptr(infoAt + 4)
          if (table < 0 || table >= b.size) continue
          // A table already seen is skipped, so a shared table is reported with the first map that
          // uses it.
          if (!seen.add(table)) continue
          val mapGroup = u8(entry)
          val mapNum = u8(entry + 1)
          // Map id packs group into the high byte: group 3, number 7 gives 0x0307 = 775.
          val map = (mapGroup shl 8) or mapNum
          for (i in 0 until per) each(table + i * 4, table, offset, map)
        }
        entry += 20
      }
    }

    /** The map's type byte, -1 for a bad map; 4 is a cave. */
    fun mapType(g: Game, map: Int): Int {
      val h = mapHeader(g, map)
      return if (h < 0) -1 else u8(h + 23)
    }

    /**
     * Two-level lookup: the group's pointer, then the map's header pointer; -1 when either is out
     * of range or the header's 24 bytes would run past the end.
     */
    fun mapHeader(g: Game, map: Int): Int {
      val groups = ptr(g.mapGroups + (map shr 8) * 4)
      if (groups < 0 || groups >= b.size) return -1
      val headerAt = ptr(groups + (map and 0xff) * 4)
      if (headerAt < 0 || headerAt >= b.size - 24) return -1
      return headerAt
    }

    fun mapSec(g: Game, map: Int): Int {
      val h = mapHeader(g, map)
      return if (h < 0) -1 else u8(h + 20)
    }

    /** Maps connected to this one, as (group shl 8) or number. */
    fun joinedMaps(g: Game, map: Int): List<Int> {
      // Connection list is a count word and a pointer; each 12-byte entry has its group at +8 and
      // number at +9, and counts outside 1..8 give an empty list.
      val headerAt = mapHeader(g, map)
      if (headerAt < 0) return emptyList()
      val connections = ptr(headerAt + 12)
      if (connections < 0 || connections >= b.size - 8) return emptyList()
      val count = u16(connections)
      val list = ptr(connections + 4)
      if (count !in 1..8 || list < 0 || list >= b.size - count * 12) return emptyList()
      return (0 until count).map { i ->
        val at = list + i * 12
        (u8(at + 8) shl 8) or u8(at + 9)
      }
    }

    /** One zone per map section with wild tables, with the sections joined to it. */
    fun zoneAreas(g: Game): List<SpeciesPicker.Zone<Int>> {
      // Maps by map section, and the sections that have a table at header offset 4.
      val tables = mutableMapOf<Int, MutableSet<Int>>()
      val byWater = mutableSetOf<Int>()
      wildTables(g.wildHeaders) { _, _, offset, map ->
        val section = mapSec(g, map)
        tables.getOrPut(section) { mutableSetOf() }.add(map)
        if (offset == 4) byWater += section
      }
      return tables.map { (section, maps) ->
        // A joined map outside every wild section also lends its own neighbours.
        val stops = HashSet<Int>()
        for (sub in maps) for (near in joinedMaps(g, sub)) {
          val nearSection = mapSec(g, near)
          stops += nearSection
          // A neighbour in a section with no wild tables passes on its own neighbours' sections,
          // so a section can reach past a map with no encounters.
          if (nearSection !in tables) joinedMaps(g, near).forEach { stops += mapSec(g, it) }
        }
        SpeciesPicker.Zone(
          section,
          when {
            // Any map of type 4 makes the zone CAVE; otherwise a section with an offset-4 table is
            // LAND and the rest are WATER.
            maps.any { mapType(g, it) == 4 } -> SpeciesPicker.Habitat.CAVE
            section in byWater -> SpeciesPicker.Habitat.LAND
            else -> SpeciesPicker.Habitat.WATER
          },
          stops - section,
        )
      }
    }

    /**
     * Only parties whose type has bit 1 set carry items; member stride is 16 when bit 0 is also
     * set, else 8, and the item word is at +6.
     */
    fun trainerItems(g: Game, each: (Int) -> Unit) {
      for (no in 1 until g.trainerCount) { // 0 is none
        val entry = g.trainers + no * TRAINER_STRIDE
        val partyType = u8(entry) // bit1 = items
        if (partyType and 2 == 0) continue
        val party = ptr(entry + 36)
        val each2 = if (partyType and 1 != 0) 16 else 8
        repeat(u8(entry + 32)) { i -> each(party + i * each2 + 6) }
      }
    }

    /** Each level-up learnset once (species can share one), at most 64 entries. */
    fun learnsetEntries(g: Game, each: (Int) -> Unit) {
      val seen = HashSet<Int>()
      for (species in ALL) {
        val start = ptr(g.learnsets + species * 4)
        // Species that share a learnset pointer are walked once.
        if (!seen.add(start)) continue
        var at = start
        var n = 0
        // The post-increment stops the walk after 64 entries even when no 0xFFFF terminator is
        // found.
        while (u16(at) != 0xffff && n++ < 64) {
          each(at)
          at += 2
        }
      }
    }

    /** (species, offset of the target species) for every used evolution slot. */
    fun evolutionTargets(g: Game, each: (Int, Int) -> Unit) {
      for (species in ALL) {
        for (i in 0 until 5) {
          val at = g.evolutions + species * EVO_STRIDE + i * 8
          // A zero method word marks an unused slot.
          if (u16(at) != 0) each(species, at + 4)
        }
      }
    }

    fun pocket(g: Game, item: Int) = u8(g.items + item * ITEM_STRIDE + 26)

    /** Items that never move: ids out of range, HMs and the key pocket. */
    fun keeps(g: Game, item: Int): Boolean =
      item !in 1 until ITEM_COUNT || item in HM_ITEMS || pocket(g, item) == g.keyPocket

    /** Visits every field item's id offset once. */
    fun fieldItems(g: Game, each: (Int) -> Unit) {
      // Unlike guide's isPtr this one takes the raw 32-bit value and checks it against the mapped
      // range before converting.
      fun isPtr(i: Int) = i >= 0x8000000 && i < b.size + 0x8000000
      fun u32(i: Int) = u16(i) or (u16(i + 2) shl 16)
      fun rom(i: Int) = i - 0x8000000
      val seen = HashSet<Int>()
      for (group in 0 until 64) {
        if (!isPtr(u32(g.mapGroups + group * 4))) break
        val mapsAt = rom(u32(g.mapGroups + group * 4))
        for (num in 0 until 256) {
          if (!isPtr(u32(mapsAt + num * 4))) break
          val events = u32(rom(u32(mapsAt + num * 4)) + 4)
          if (!isPtr(events)) continue
          val eventsAt = rom(events)
          val objects = u32(eventsAt + 4)
          // Item balls: a script that sets 0x8000 to the item and 0x8001 to the count.
          if (isPtr(objects)) {
            for (i in 0 until u8(eventsAt)) {
              val script = u32(rom(objects) + i * 24 + 16)
              if (!isPtr(script)) continue
              val scriptAt = rom(script)
              // The full pattern, including the count part, must match before the item word at +3
              // is taken.
              if (scriptAt + 12 <= b.size && u8(scriptAt) == 0x1A && u16(scriptAt + 1) == 0x8000 &&
                u8(scriptAt + 5) == 0x1A && u16(scriptAt + 6) == 0x8001 &&
                u8(scriptAt + 10) == 0x09 && u8(scriptAt + 11) == 0x01
              ) {
                val at = scriptAt + 3
                // seen stops two objects that share one script from yielding the same site twice,
                // which would count it twice in the shuffle.
                if (!keeps(g, u16(at)) && seen.add(at)) each(at)
              }
            }
          }
          // Background events of kind 7 carry their item directly.
          val bg = u32(eventsAt + 16)
          if (isPtr(bg)) {
            for (i in 0 until u8(eventsAt + 3)) {
              val bgAt = rom(bg) + i * 12
              if (u8(bgAt + 5) != 7) continue
              val at = bgAt + 8
              if (!keeps(g, u16(at)) && seen.add(at)) each(at)
            }
          }
        }
      }
    }

    /** (party member offset, moves offset or -1) for every trainer's party. */
    fun trainerMons(g: Game, each: (Int, Int) -> Unit) =
      trainerMonsOf(g) { _, at, moves -> each(at, moves) }

    /** Party members: level at +2, species at +4, held item at +6 and moves after it when the party has them. */
    fun trainerMonsOf(g: Game, each: (Int, Int, Int) -> Unit) {
      // Trainer 0 is skipped; the member stride is 16 with custom moves and 8 without.
      for (no in 1 until g.trainerCount) { // 0 is none
        val entry = g.trainers + no * TRAINER_STRIDE
        val partyType = u8(entry) // bit0 custom moves, bit1 items
        val party = ptr(entry + 36)
        val each2 = if (partyType and 1 != 0) 16 else 8
        repeat(u8(entry + 32)) { i ->
          val at = party + i * each2
          val moves = if (partyType and 1 != 0) {
            // Moves follow the item word when the party has items: for party type 3, member 2 sits
            // at party + 32 and its moves at party + 40.
            at + if (partyType and 2 != 0) 8 else 6
          } else -1
          each(entry, at, moves)
        }
      }
    }

    /**
     * Class byte at trainer +1.
     */
    fun trainerClass(trainer: Int): Int = u8(trainer + 1)

    /** Boss parties are grouped by class and the trainer's name bytes. */
    fun bossKey(trainer: Int): String =
      "${trainerClass(trainer)}:" + b.copyOfRange(trainer + 4, trainer + 16).toByteString().hex()
  }

  /** One randomization pass over [b]; each step reads what the earlier steps wrote. */
  internal class Run(val g: Game, b: ByteArray, val o: Options, val rnd: Random) : Reader(b) {
    /**
     * Rebuilt by evolutions() so that later steps see the new lines.
     */
    var evolvesTo: Map<Int, List<Int>> = readEvolvesTo()

    /**
     * bst and types read the live array, so picks see any changes earlier steps made to the
     * base-stat table.
     */
    val picker = SpeciesPicker(
      ALL.filter { !o.noLegendaries || it !in LEGENDARY },
      o,
      rnd,
      ::bst,
      ::types,
      o.monotype?.id(3),
    )

    /**
     * Read when Run is built, before any step writes, so these are the cart's starters as it came
     * in.
     */
    val oldStarters = (0 until 3).map { slot -> u16(g.starterSites.first { it.first == slot }.second) }

    /**
     * Old starter lines from the evolution table as it was before evolutions() ran; rivalSwap maps
     * rival members through them.
     */
    val oldLines =
      oldStarters.map { SpeciesPicker.chain(it) { s -> evolvesTo[s].orEmpty() } }

    var newStarters = oldStarters

    /** Party member offset -> (new species, moves offset) for rivals. */
    var rivalPlan: Map<Int, Pair<Int, Int>> = emptyMap()

    /**
     * Little-endian; only the low 16 bits of v are kept.
     */
    fun put16(at: Int, v: Int) {
      b[at] = v.toByte()
      b[at + 1] = (v shr 8).toByte()
    }

    /**
     * Sum of the six stat bytes; baseStats only shuffles them, so the sum stays the same.
     */
    fun bst(s: Int) = (0 until 6).sumOf { i -> u8(g.baseStats + s * BASE_STRIDE + i) }

    /** Reads the current table, so a rewritten line reads back as rewritten. */
    fun readEvolvesTo(): Map<Int, List<Int>> =
      ALL.associateWith { species ->
        (0 until 5).mapNotNull { evo ->
          val at = g.evolutions + species * EVO_STRIDE + evo * 8
          // Targets outside 1..411 are dropped.
          if (u16(at) == 0) null else u16(at + 4).takeIf { it in 1..SPECIES }
        }
      }

    /**
     * Every species some species evolves into; starters() uses it to skip anything that is not a
     * first stage.
     */
    val evolvedFrom: Set<Int>
      get() = evolvesTo.values.flatten().toSet()

    fun types(s: Int): Set<Int> =
      setOf(u8(g.baseStats + s * BASE_STRIDE + 6), u8(g.baseStats + s * BASE_STRIDE + 7))

    val pool: List<Int>
      get() = picker.pool

    /**
     * Order matters: evolutions come before starters so THREE_STAGE sees the new lines, tmMoves
     * precedes tmLearners so bits follow the new moves, and wild comes before trades so requested
     * species come from the new wild slots.
     */
    fun all() {
      if (o.baseStats) baseStats()
      if (o.learnsets) learnsets()
      if (o.abilities) abilities()
      if (o.easyEvolutions) easyEvolutions()
      if (o.wildItems) wildItems()
      if (o.tmMoves) tmMoves()
      if (o.tmLearners) tmLearners()
      if (o.evolutions) evolutions()
      starters()
      wild()
      if (o.wildLevelScale > 0) wildLevels()
      if (o.gifts) gifts()
      if (o.gifts) trades()
      if (o.levelScale > 0) levels()
      // Rivals are planned from the parties as they are, before trainers() rewrites them.
      planRivals()
      // trainers() skips slots in rivalPlan and rivals() then writes them, so rival members are
      // never randomized twice.
      if (o.trainers) trainers()
      rivals()
      if (o.trainerItems) trainerItems()
      // Runs after species, levels and learnsets are final, so best moves come from the final
      // learnsets.
      if (o.toughTrainers) toughTrainers()
      if (o.fieldItems) fieldItems()
    }

    /** Custom-move parties get their best known moves; boss and rival party members get 0xFF in their first word. */
    fun toughTrainers() {
      // Power, the byte at +3 and the move's type byte, read from the live move table.
      fun info(move: Int) = BestMoves.Move(
        power(move),
        u8(g.battleMoves + move * MOVE_STRIDE + 3),
        u8(g.battleMoves + move * MOVE_STRIDE + 2),
      )
      trainerMonsOf(g) { trainer, at, moves ->
        val species = u16(at + 4)
        // Slots holding ids outside ALL are left alone, including the first-word write below.
        if (species !in ALL) return@trainerMonsOf
        if (moves >= 0) {
          val best = BestMoves.pick(
            knownAt(species, u16(at + 2)),
            ::info,
            setOf(u8(g.baseStats + species * BASE_STRIDE + 6), u8(g.baseStats + species * BASE_STRIDE + 7)),
          )
          // Four move words, zero-filled when fewer than four are chosen.
          repeat(4) { put16(moves + it * 2, best.getOrElse(it) { 0 }) }
        }
        val klass = trainerClass(trainer)
        // The word at +0 of each boss or rival member is set to 0xFF.
        if (klass in g.bossClasses || klass in g.rivalClasses) put16(at, 0xFF)
      }
    }

    fun wildLevels() =
      wildSlots(g.wildHeaders) { at, _ -> // the two level bytes of each slot
        repeat(2) { b[at + it] = SpeciesPicker.scaled(u8(at + it), o.wildLevelScale).toByte() }
      }

    /** For a rival's party member, its counterpart in the new starters' lines; null otherwise. */
    fun rivalNew(trainer: Int, species: Int): Int? =
      if (!o.rivalStarter || trainerClass(trainer) !in g.rivalClasses) null
      else
        SpeciesPicker.rivalSwap(
          species,
          oldLines,
          newStarters.map { SpeciesPicker.chain(it) { s -> evolvesTo[s].orEmpty() } },
        )

    /**
     * Maps each rival member offset to (new species, moves offset), read from the species before
     * trainers() or rivals() writes.
     */
    fun planRivals() {
      val plan = HashMap<Int, Pair<Int, Int>>()
      trainerMonsOf(g) { trainer, at, moves ->
        rivalNew(trainer, u16(at + 4))?.let { plan[at] = it to moves }
      }
      rivalPlan = plan
    }

    fun rivals() {
      for ((at, new) in rivalPlan) {
        val (species, moves) = new
        put16(at + 4, species)
        if (moves >= 0) {
          // Moves come from the member's level byte at +2 under the new species' learnset, last
          // four known, zero-filled.
          val known = movesAt(species, u8(at + 2))
          repeat(4) { put16(moves + it * 2, known.getOrElse(it) { 0 }) }
        }
      }
    }

    fun baseStats() {
      for (s in ALL) {
        val at = g.baseStats + s * BASE_STRIDE
        // A species whose base HP is 1 keeps its stat order.
        if (u8(at) == 1) continue // a base HP of 1 is left alone
        // Shuffling keeps the same six values, so bst and similarStrength picks are unchanged.
        val picks = (0 until 6).map { u8(at + it) }.shuffled(rnd)
        for ((i, v) in picks.withIndex()) b[at + i] = v.toByte()
      }
    }

    /** Rerolls both ability slots of every species. */
    fun abilities() {
      // Choices come from SpeciesPicker for generation 3 and are applied to both ability bytes.
      val to = SpeciesPicker.abilityChoices(3)
      for (s in ALL) {
        val at = g.baseStats + s * BASE_STRIDE + 22
        val picked = SpeciesPicker.abilities(listOf(u8(at), u8(at + 1)), to, rnd)
        picked.forEachIndexed { i, a -> b[at + i] = a.toByte() }
      }
    }

    fun easyEvolutions() {
      // Item swaps apply only to the BPRE and BPGE codes; other codes pass an empty swap map.
      val frlg = g.code == "BPRE" || g.code == "BPGE"
      val rules = EasyEvolutions.Rules(
        level = 4,
        useItem = 7,
        trades = setOf(5),
        tradeItem = 6,
        holdDay = null,
        impossible = if (frlg) mapOf(2 to SUN_STONE, 3 to MOON_STONE, 15 to null) else emptyMap(),
        stones = GEN3_STONES,
      )
      for (s in ALL) {
        // Only used slots are converted, and each is written back to the same offset in the same
        // order.
        val slots = (0 until 5).map { g.evolutions + s * EVO_STRIDE + it * 8 }
          .filter { u16(it) != 0 }
        val converted = EasyEvolutions.convert(
          slots.map { u16(it) to u16(it + 2) },
          rules,
        )
        slots.forEachIndexed { i, at ->
          put16(at, converted[i].first)
          put16(at + 2, converted[i].second)
        }
      }
    }

    /** Wild held items: 25% for the first slot, 60% for the second, never the same item twice. */
    fun wildItems() {
      // Candidates have a nonzero byte at +18, are not kept items and are not mail.
      val kept = (1 until ITEM_COUNT).filter { item ->
        u8(g.items + item * ITEM_STRIDE + 18) != 0 && !keeps(g, item) && item !in MAIL
      }
      if (kept.isEmpty()) return
      for (s in ALL) {
        val at = g.baseStats + s * BASE_STRIDE + 12
        // Both rolls always run, so the random stream advances the same way whatever is picked.
        val rare = if (rnd.nextInt(100) < 25) kept.random(rnd) else 0
        val common = if (rnd.nextInt(100) < 60) kept.random(rnd) else 0
        put16(at, rare)
        // When both draws land on the same item, the second word is cleared to 0.
        put16(at + 2, if (common != rare) common else 0)
      }
    }

    fun tmMoves() {
      // The first copy is the source; every copy then receives the same 50 moves.
      val retail = g.tmMoves.firstOrNull() ?: return
      // Entries 50..57 follow the 50 TMs; their moves are removed from the pool.
      val taken = (50..57).map { u16(retail + it * 2) }.toSet() // moves in entries 50..57 are not offered
      val pool = MOVES.filter { it !in taken }
      val power = pool.filter { power(it) > 0 }.toSet()
      val chosen = TmPicks.moves(TMS, pool, power, rnd)
      for (site in g.tmMoves) chosen.forEachIndexed { i, m -> put16(site + i * 2, m) }
    }

    fun tmLearners() {
      val retail = g.tmMoves.firstOrNull() ?: return
      if (g.tmLearnsets == 0) return
      // Type byte of each TM's current move, read after tmMoves has written them.
      val chosen = List(TMS) { u8(g.battleMoves + u16(retail + it * 2) * MOVE_STRIDE + 2) }
      for (s in ALL) {
        val row = g.tmLearnsets + s * 8
        val stab = setOf(u8(g.baseStats + s * BASE_STRIDE + 6), u8(g.baseStats + s * BASE_STRIDE + 7))
        for (slot in 0 until TMS) {
          // Slot 13 lives in byte 13 / 8 = 1 under bit 1 shl 5 = 32.
          val bit = 1 shl (slot % 8)
          val on = TmPicks.learns(stab, chosen[slot], 0, rnd)
          b[row + slot / 8] = if (on) (u8(row + slot / 8) or bit).toByte()
          else (u8(row + slot / 8) and bit.inv()).toByte()
        }
      }
    }

    fun evolutions() {
      val sites = ArrayList<Pair<Int, Int>>()
      evolutionTargets(g) { species, at ->
        if (u16(at) in ALL) sites.add(species to at)
      }
      val picks = picker.evolutions(sites.map { (species, at) -> species to u16(at) })
      sites.forEachIndexed { i, (_, at) -> put16(at, picks[i]) }
      // Refreshing here lets starters() and rivalNew chain through the new targets.
      evolvesTo = readEvolvesTo()
    }

    fun power(move: Int) = u8(g.battleMoves + move * MOVE_STRIDE + 1)

    /** New moves for every learnset, keeping the levels; the first entry is always a damaging move. */
    fun learnsets() {
      // Learnset words hold the level in the top 7 bits and the move in the low 9 bits: level 5
      // and move 33 give (5 shl 9) or 33 = 2593.
      val movePool = MOVES.filter { power(it) > 0 }
      val done = HashSet<Int>()
      for (s in ALL) {
        val start = ptr(g.learnsets + s * 4)
        // A shared learnset is rewritten once, so the species sharing it keep sharing it.
        if (!done.add(start)) continue // two species can share one
        var at = start
        val seen = HashSet<Int>()
        var first = true
        while (u16(at) != 0xffff) {
          val level = u16(at) shr 9
          var move: Int
          // Redraws until the move is new to this learnset, so no learnset repeats a move.
          do {
            move = (if (first) movePool else MOVES).random(rnd)
          } while (!seen.add(move))
          put16(at, (level shl 9) or move)
          at += 2
          first = false
        }
      }
    }

    fun trainerItems() {
      // Distinct nonzero items already held by trainers; every item site, including those that
      // held 0, then gets a random pick from it.
      val pool = buildList { trainerItems(g) { if (u16(it) != 0) add(u16(it)) } }.distinct()
      if (pool.isEmpty()) return
      trainerItems(g) { put16(it, pool.random(rnd)) }
    }

    fun fieldItems() {
      val sites = buildList { fieldItems(g) { add(it) } }
      // Only the order changes: the same multiset of item ids is dealt back across the sites.
      val items = sites.map { u16(it) }.shuffled(rnd)
      sites.forEachIndexed { i, at -> put16(at, items[i]) }
    }

    fun starters() {
      when (o.starters) {
        Starters.OFF -> return
        Starters.RANDOM -> picker.themed(ALL.filter { it !in LEGENDARY })
        Starters.THREE_STAGE -> picker.themed(ALL.filter { s ->
          s !in evolvedFrom && s !in LEGENDARY && evolvesTo[s].orEmpty().any {
            evolvesTo[it].orEmpty().isNotEmpty()
          }
        })
      }.also { pool ->
        val known = pool.toMutableList()
        val three = ArrayList<Int>(3)
        // Three distinct species; the themed pool must hold at least three, since random on an
        // empty list throws.
        repeat(3) {
          val s = known.random(rnd)
          known.remove(s)
          three.add(s)
        }
        newStarters = three
        g.starterSites.forEach { (slot, at) -> put16(at, three[slot]) }
        // starterLines are matched to slots by index, while starterSites carry their own slot
        // number.
        g.starterLines.forEachIndexed { i, site -> starterLine(site, three[i]) }
      }
    }

    /** Rewrites the starter's confirmation text in place and pads the rest of the old text with 0xFF. */
    fun starterLine(at: Int, species: Int) {
      // Finds the same end as sites(): the first 0xFF, then through the 0xFF run after it.
      var end = at
      while (u8(end) != 0xff) end++
      while (u8(end + 1) == 0xff) end++ // the old text ends after its run of 0xFF bytes
      val body = speciesName(species) + enc(" is your choice.") + byteArrayOf(0xFB.toByte()) +
        enc("So, ") + byteArrayOf(0xFD.toByte(), 0x01) + enc(", you'll go with") +
        byteArrayOf(0xFE.toByte()) + speciesName(species) + enc("?")
      // check throws if the new text would not fit before that end; any space left is filled with
      // 0xFF.
      check(at + body.size <= end) { "starter line too long" }
      body.copyInto(b, at)
      for (i in at + body.size..end) b[i] = 0xFF.toByte()
    }

    fun speciesName(s: Int): ByteArray {
      val at = g.speciesNames + s * NAME_LEN
      var length = 0
      // Stops at 0xFF or after 10 bytes, so a full-length name has no terminator copied.
      while (length < 10 && u8(at + length) != 0xff) length++
      return b.copyOfRange(at, at + length)
    }

    fun wild() {
      if (o.wild == Wild.OFF) return
      val global = HashMap<Int, Int>()
      // GLOBAL gives every species its own pick while unused pool entries remain, then falls back
      // to the whole pool.
      if (o.wild == Wild.GLOBAL) {
        val left = pool.toMutableList()
        for (s in ALL) {
          val picked = picker.pick(s, wild = true, from = left.ifEmpty { pool })
          left.remove(picked)
          global[s] = picked
        }
      }
      // Per-area picks and the duplicate guard restart with each table.
      var seen = HashMap<Int, Int>()
      var history = HashSet<Int>()
      var fresh = -1
      val plans = if (o.zones == Zones.OFF) emptyMap() else picker.zones(zoneAreas(g), o.zones, 3)
      wildTables(g.wildHeaders) { at, table, offset, map ->
        if (table != fresh) {
          seen = HashMap()
          history = HashSet()
          fresh = table
        }
        val species = u16(at + 2)
        // Slots with ids outside 1..411 are left as they are and not recorded.
        if (species !in 1..SPECIES) return@wildTables
        val exclude: Set<Int> = if (o.noDuplicates) history else emptySet()
        // When zones are on and the slot's section has a plan, the zone need takes precedence over
        // habitat types.
        val need = plans[mapSec(g, map)]?.let { picker.zoneNeed(it, offset == 8 || offset == 16, 3) }
        val type =
          if (o.habitats && need == null) {
            // Offsets 8 and 16 are water, 12 rocks, and offset 4 is cave on a type-4 map, land
            // otherwise.
            val habitat = when (offset) {
              8 -> SpeciesPicker.Habitat.WATER
              12 -> SpeciesPicker.Habitat.ROCKS
              16 -> SpeciesPicker.Habitat.WATER
              else -> if (mapType(g, map) == 4) SpeciesPicker.Habitat.CAVE else SpeciesPicker.Habitat.LAND
            }
            habitat.types(3)
          } else null
        val value = when (o.wild) {
          Wild.RANDOM -> picker.pick(species, exclude, wild = true, only = type, need = need)
          // PER_AREA: repeated species within one table map to the same pick.
          Wild.PER_AREA -> seen.getOrPut(species) {
            picker.pick(species, exclude, wild = true, only = type, need = need)
          }
          else -> global.getValue(species)
        }
        // history collects every placed species in the table, which noDuplicates passes as the
        // exclusion set.
        history.add(value)
        put16(at + 2, value)
      }
    }

    /** One type theme per boss key, decided from every party that shares the key; planned rivals stay. */
    fun trainers() {
      // Boss parties are grouped by key first so that one theme covers every party sharing a key.
      val keys = LinkedHashMap<String, MutableList<Int>>()
      trainerMonsOf(g) { trainer, at, _ ->
        if (trainerClass(trainer) in g.bossClasses) {
          keys.getOrPut(bossKey(trainer)) { ArrayList() }.add(u16(at + 4))
        }
      }
      val classes = picker.themes(keys, o.bossTypes, PokeType.entries.map { it.gen3 })
      trainerMonsOf(g) { trainer, at, moves ->
        val species = u16(at + 4)
        if (species !in 1..SPECIES) return@trainerMonsOf
        if (at in rivalPlan) return@trainerMonsOf
        // Non-boss trainers, and bosses whose key gets no theme, have no type constraint.
        val key = if (trainerClass(trainer) in g.bossClasses) classes[bossKey(trainer)] else null
        val picked =
          picker.pick(
            species,
            keepType = o.trainersKeepType,
            only = key?.let { setOf(it) },
          )
        put16(at + 4, picked)
        if (moves >= 0) {
          // New moves from the new species' learnset at the member's level byte, zero-filled.
          val known = movesAt(picked, u8(at + 2))
          repeat(4) { put16(moves + it * 2, known.getOrElse(it) { 0 }) }
        }
      }
    }

    /** In-game trades: a new offered species, and a requested one that can be caught in the wild where possible. */
    fun trades() {
      if (g.tradeTable == 0) return
      val wildSpecies = HashSet<Int>()
      // Read after wild() has run, so requested species are ones now catchable in the wild.
      wildSlots(g.wildHeaders) { at, _ ->
        u16(at + 2).takeIf { it in ALL }?.let { wildSpecies.add(it) }
      }
      val wanted = wildSpecies.filter { it in picker.pool }.ifEmpty { picker.pool }
      val offered = HashSet<Int>()
      for (i in g.tradeRetail.indices) {
        val at = g.tradeTable + i * TRADE_STRIDE
        // Offered species are all distinct, and each requested species differs from its trade's
        // offer.
        val give = picker.pick(u16(at + 12), offered)
        offered.add(give)
        val ask = picker.pick(u16(at + 56), setOf(give), from = wanted)
        put16(at + 12, give)
        put16(at + 56, ask)
      }
    }

    /** Static encounters; no two get the same species. */
    fun gifts() {
      val taken = HashSet<Int>()
      for (sites in statics(g)) {
        // The first site is read as the current species; all sites of the entry get the same pick.
        val species = u16(sites[0])
        if (species !in 1..SPECIES) continue
        // taken keeps every static encounter distinct.
        val picked = picker.pick(species, taken)
        taken.add(picked)
        for (at in sites) put16(at, picked)
      }
    }

    fun levels() =
      trainerMons(g) { at, _ -> // level at +2
        put16(at + 2, SpeciesPicker.scaled(u16(at + 2), o.levelScale))
      }

    /** The last four moves known at this level. */
    fun movesAt(species: Int, level: Int): List<Int> = knownAt(species, level).takeLast(4)

    /**
     * Walks entries in table order until one's level exceeds the given level, skipping repeated
     * moves: for entries at levels 1, 5, 9 and 13 and level 10, the result is the three moves from
     * levels 1, 5 and 9.
     */
    fun knownAt(species: Int, level: Int): List<Int> {
      val known = ArrayList<Int>()
      var at = ptr(g.learnsets + species * 4)
      while (u16(at) != 0xffff) {
        val entry = u16(at)
        if (entry shr 9 > level) break
        val move = entry and 0x1ff
        if (move !in known) known.add(move)
        at += 2
      }
      return known
    }
  }
}
