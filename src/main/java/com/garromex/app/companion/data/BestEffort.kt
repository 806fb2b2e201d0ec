package com.garromex.app.companion.data

/**
 * Best-effort reading of a Game Boy Advance ROM the flow does not know: a hack built on the
 * FireRed or Emerald engine is matched to a known game ([Candidate]) by the names its ROM holds
 * and by the party read from memory at that game's addresses (or moved from them).
 */
object BestEffort {
    /** The parts of the companion that may not work for a best-effort game. */
    enum class Part { DEX, GUIDE, ITEM_TEXT, MON_ICONS, ITEM_ICONS }

    /** Why no game was sure: no party read yet, or a party that matches no game. */
    enum class Miss { NO_PARTY, NO_MATCH }

    /** A known game an unknown ROM may be a version of. */
    class Candidate(
        val id: String,
        val title: String,
        val kind: GameKind,
        val fireRed: Boolean,
        config: () -> NativeConfig,
        private val speciesNames: () -> Map<Int, String>,
        private val mapNames: (() -> Map<Int, MapSecInfo>)? = null,
    ) {
        /** The game's layout; the config object itself, so callers may compare by identity. */
        val cfg: NativeConfig by lazy(config)
        internal val names: Set<String> by lazy { speciesNames().values.map { it.uppercase() }.toSet() }
        internal val maps: Set<String>? by lazy { mapNames?.invoke()?.values?.map { it.name.uppercase() }?.toSet() }
    }

    /** A game chosen for a ROM: [off] are the parts that do not hold, [moved] shifts its party. */
    data class Match(val candidate: Candidate, val full: Boolean, val off: Set<Part>, val moved: Int) {
        /** The candidate's layout with the party moved by [moved] bytes. */
        val config: NativeConfig
            get() = candidate.cfg.let {
                if (moved == 0) it
                else it.copy(playerParty = it.playerParty + moved, playerPartyCount = it.playerPartyCount + moved)
            }
    }

    /** How much of a candidate's text the ROM holds: species names ([covers]) and map names. */
    class TextFit(val covers: Double, val mapInRom: Double?) {
        /** The coverages, highest first. */
        val coversBy: List<Double> = listOfNotNull(covers, mapInRom).sortedDescending()
    }

    /** The plain text of a ROM: every terminated Gen 3 string of 2 to 16 characters, uppercased. */
    class RomText(private val words: Set<String>) {
        /** How much of [c]'s species and map names appear in the ROM. */
        fun fit(c: Candidate): TextFit {
            val names = c.names
            val covers = if (names.isEmpty()) 0.0 else names.count { it in words }.toDouble() / names.size
            val maps = c.maps?.takeIf { it.isNotEmpty() }
            return TextFit(covers, maps?.let { m -> m.count { it in words }.toDouble() / m.size })
        }
    }

    /** The party read for a candidate at one address. */
    class PartyRead(val count: Int, val moved: Int?, val shown: Int, val shownOf: Int)

    /** One candidate scored against the running ROM. */
    class Fit(
        val candidate: Candidate,
        val text: TextFit,
        /** Party members read at the candidate's (or the moved) address; null when none read. */
        val party: Int?,
        /** Bytes the party sits away from the candidate's address; null when it sits there. */
        val moved: Int?,
        /** Party names that are this candidate's species names, of [shownOf] that are any candidate's. */
        val shown: Int?,
        val shownOf: Int?,
        val off: Set<Part>,
    ) {
        /** The ROM holds nearly all of the candidate's species names. */
        val namesHold: Boolean get() = text.covers >= NAMES_HOLD
        /** Every party name that is a species name is one of this candidate's. */
        val shownHolds: Boolean get() = shownOf != null && shownOf > 0 && shown == shownOf
        /** Names and party both agree. */
        val sure: Boolean get() = party != null && namesHold && shownHolds

        fun match(): Match = Match(candidate, off.isEmpty(), off, moved ?: 0)
    }

    /** The candidates for a ROM, best first. */
    class Verdict(val fits: List<Fit>) {
        val sawParty: Boolean = fits.any { it.party != null }
        val sure: Fit? = fits.firstOrNull()?.takeIf { it.sure }
        /** The best game by its names alone, when none is sure. */
        val guess: Fit? = if (sure != null) null else fits.firstOrNull { it.namesHold }
        val miss: Miss? = when {
            sure != null -> null
            sawParty -> Miss.NO_MATCH
            else -> Miss.NO_PARTY
        }

        /** Whether [fit] is worth offering first. */
        fun likely(fit: Fit): Boolean = fit === sure || fit === guess || (fit.party != null && fit.shownHolds)
    }

    private const val NAMES_HOLD = 0.9
    private const val EWRAM = 0x0200_0000L
    private const val EWRAM_SIZE = 0x4_0000
    private const val ROM = 0x0800_0000L

    /** Games best effort can read a ROM as. */
    val candidates: List<Candidate> = listOf(
        Candidate("firered_rev0", "Pokémon FireRed", GameKind.FIRERED, true, { NATIVE_FIRERED_REV0 }, { speciesNames }),
        Candidate("firered_rev1", "Pokémon FireRed", GameKind.FIRERED, true, { NATIVE_FIRERED_REV1 }, { speciesNames }),
        Candidate("leafgreen_rev0", "Pokémon LeafGreen", GameKind.FIRERED, true, { NATIVE_LEAFGREEN_REV0 }, { speciesNames }),
        Candidate("leafgreen_rev1", "Pokémon LeafGreen", GameKind.FIRERED, true, { NATIVE_LEAFGREEN_REV1 }, { speciesNames }),
        Candidate("unbound", "Pokémon Unbound", GameKind.UNBOUND, true, { NATIVE_UNBOUND }, { speciesNamesUnbound }, { mapSecDataUnbound }),
        Candidate("radical_red_v4_1", "Pokémon Radical Red", GameKind.RADICAL_RED, true, { NATIVE_RADICAL_RED_V4_1 }, { getSpeciesNamesRadicalRed() }),
        Candidate("gaia_v3_2", "Pokémon Gaia", GameKind.GAIA, true, { NATIVE_GAIA_V3_2 }, { speciesNamesGaia }),
        Candidate("emerald", "Pokémon Emerald", GameKind.EMERALD, false, { NATIVE_EMERALD }, { speciesNames }, { mapSecDataEmerald }),
        Candidate("emerald_rogue", "Pokémon Emerald Rogue", GameKind.EMERALD_ROGUE, false, { NATIVE_EMERALD_ROGUE }, { getSpeciesNamesRogue() }),
    )

    /** Whether best effort can try a ROM with this game code: the FireRed, LeafGreen and Emerald families. */
    fun canTry(code: String): Boolean = code.length == 4 && (isFireRedFamily(code) || code.startsWith("BPE"))

    /** Whether the code is FireRed's or LeafGreen's. */
    fun isFireRedFamily(code: String?): Boolean = code != null && (code.startsWith("BPR") || code.startsWith("BPG"))

    /** The candidates on the engine of the code's family. */
    fun candidatesFor(code: String): List<Candidate> = candidates.filter { it.fireRed == isFireRedFamily(code) }

    fun candidate(id: String): Candidate? = candidates.firstOrNull { it.id == id }

    /** Reads the ROM's text; a Japanese ROM ([code] ending in J) has none Gen 3 Western text reads. */
    fun romText(reader: MemoryReader, code: String, size: Long): RomText {
        val words = HashSet<String>()
        if (code.endsWith("J")) return RomText(words)
        val run = java.io.ByteArrayOutputStream()
        var off = 0L
        while (off < size) {
            val n = minOf(0x10000L, size - off).toInt()
            for (b in reader.readCoreMemory(ROM + off, n)) {
                val v = b.toInt() and 0xFF
                when {
                    v == 0xFF -> {
                        if (run.size() in 2..16) {
                            val s = Gen3Text.decode(run.toByteArray())
                            if (s.none { it == '\uFFFD' || it == '\n' }) words += s.uppercase()
                        }
                        run.reset()
                    }
                    v >= 0xF7 || run.size() > 16 -> run.reset()
                    else -> run.write(v)
                }
            }
            off += n
        }
        return RomText(words)
    }

    /** Scores every candidate for the ROM's [code] against its [text] and the party in memory. */
    fun evaluate(reader: MemoryReader, code: String, size: Long, text: RomText): Verdict {
        val tries = candidatesFor(code).filter { runCatching { it.cfg }.isSuccess }
        val fits = tries.map { c ->
            val own = runCatching { evaluateCandidate(tries, reader, c, c.cfg.playerParty) }.getOrNull()
            val read = own ?: findParty(reader, c)?.let { evaluateCandidate(tries, reader, c, it) }
            val textFit = text.fit(c)
            Fit(c, textFit, read?.count, read?.moved, read?.shown, read?.shownOf,
                offParts(reader, c, size, textFit.covers >= NAMES_HOLD, read?.moved))
        }
        return Verdict(fits.sortedWith(order(tries)))
    }

    /** Reads the party for [candidate] at [address]; null when it does not read there. */
    fun evaluateCandidate(tries: List<*>, reader: MemoryReader, candidate: Candidate, address: Long): PartyRead? {
        val cfg = candidate.cfg
        val moved = (address - cfg.playerParty).toInt()
        val count = reader.readCoreMemory(cfg.playerPartyCount + moved, 1)[0].toInt() and 0xFF
        if (count !in 1..6) return null
        val layout = cfg.partyMonLayout
        val bytes = reader.readCoreMemory(address, count * cfg.monStride)
        val others = tries.filterIsInstance<Candidate>().flatMap { it.names }.toSet()
        var shown = 0
        var shownOf = 0
        for (i in 0 until count) {
            val o = i * cfg.monStride
            val level = bytes[o + layout.level].toInt() and 0xFF
            val hp = u16le(bytes, o + layout.hp)
            val maxHp = u16le(bytes, o + layout.maxHp)
            if (level !in 1..100 || maxHp !in 1..999 || hp > maxHp) return null
            val name = Gen3Text.decode(bytes, o + 8, layout.nicknameLen).uppercase()
            if (name in others) {
                shownOf++
                if (name in candidate.names) shown++
            }
        }
        return PartyRead(count, moved.takeIf { it != 0 }, shown, shownOf)
    }

    /** Looks for the party in work RAM, at the candidate's count-to-party spacing. */
    private fun findParty(reader: MemoryReader, c: Candidate): Long? {
        val gap = (c.cfg.playerParty - c.cfg.playerPartyCount).toInt()
        val ram = reader.readCoreMemory(EWRAM, EWRAM_SIZE)
        val layout = c.cfg.partyMonLayout
        var a = (maxOf(gap, 0) + 3) and 3.inv()
        while (a + c.cfg.monStride <= EWRAM_SIZE) {
            val count = ram[a - gap].toInt() and 0xFF
            if (count in 1..6 && a + count * c.cfg.monStride <= EWRAM_SIZE && (0 until count).all { i ->
                    val o = a + i * c.cfg.monStride
                    (ram[o + layout.level].toInt() and 0xFF) in 1..100 &&
                        u16le(ram, o + layout.maxHp) in 1..999 && u16le(ram, o + layout.hp) <= u16le(ram, o + layout.maxHp)
                }) return EWRAM + a
            a += 4
        }
        return null
    }

    /** The parts that do not hold for [c]: tables it lacks or that the ROM does not point at. */
    private fun offParts(reader: MemoryReader, c: Candidate, size: Long, namesHold: Boolean, moved: Int?): Set<Part> {
        val cfg = c.cfg
        fun table(at: Long): Boolean = at >= ROM && runCatching {
            val b = reader.readCoreMemory(at, 16)
            (0 until 4).all { u32le(b, it * 4) in ROM until ROM + size }
        }.getOrDefault(false)
        return buildSet {
            if (cfg.pokedex == null || !namesHold) add(Part.DEX)
            if (cfg.guideTables == null || moved != null) add(Part.GUIDE)
            if (cfg.itemDescs == null || !namesHold) add(Part.ITEM_TEXT)
            if (!table(cfg.monIconTable)) add(Part.MON_ICONS)
            if (!table(cfg.itemIconTable)) add(Part.ITEM_ICONS)
        }
    }

    /** Sure fits first, then the ones whose names and party agree, then by how much they hold. */
    private fun order(tries: List<Candidate>): Comparator<Fit> =
        BestEffortEvaluateThenByDescending8(
            BestEffortEvaluateThenBy3(
                BestEffortEvaluateThenByDescending7(
                    BestEffortEvaluateThenByDescending6(
                        BestEffortEvaluateThenByDescending5(
                            BestEffortEvaluateThenByDescending4(
                                BestEffortEvaluateThenByDescending3(
                                    BestEffortEvaluateThenBy2(
                                        BestEffortEvaluateThenBy1(
                                            BestEffortEvaluateThenByDescending2(
                                                BestEffortEvaluateThenByDescending1(
                                                    BestEffortEvaluateCompareByDescending1<Fit>()
                                                )
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            ),
            tries,
        )
}
