package com.garromex.app.companion.data

object MoveLearning {
    /** Can anything be taught at all on this game? DS tables, GB
     *  learnsets or vanilla Gen 3 learnset/teachable data count. */
    fun available(t: PokedexTables?, g: GuideTables?): Boolean =
        t != null && (
            t.gen4 != null ||
                GbLearnsets.available(t) ||
                (movesAreVanilla && (hasLearnsets(t, g) || DexDetails.hasTeachable(t))))

    /** Does advice work for the active game? Vanilla move data or
     *  known DS move stats enable it; otherwise plain movesets. */
    val advises: Boolean get() = movesAreVanilla || DsMoveStats.known()

    /**
     * Zero gain and an UNSURE verdict, so best() never picks these.
     */
    private fun noAdvice(move: Int) = MoveAdvice(
        move,
        Verdict.UNSURE,
        0,
        emptyList(),
        0f,
    )

    /** Teachable moves whose machine label matches a machine in the
     *  bag and that the mon doesn't know yet, without advice. */
    private fun dsMachines(
        t: PokedexTables,
        g: GuideTables?,
        mon: MonView,
        bag: List<ItemView>,
        known: Collection<Int>,
    ): List<LearnOption> {
        val labels = bag.mapNotNull { machineLabel(t, it.itemId) }.toSet()
        return DexDetails.teachable(t, g, mon.species).orEmpty()
            .filter { it.label in labels && it.move !in known }
            .map { LearnOption(it.move, 0, it.label, noAdvice(it.move)) }
    }

    /** Game item id → machine label; non-DS games defer to
     *  [GbLearnsets]. */
    fun machineLabel(t: PokedexTables, itemId: Int): String? {
        // Without DS tables the GB or Gen 3 mapping applies. On DS, item 328 is TM01 and 419 is
        // TM92, and the HMs start at 420.
        val gen4 = t.gen4 ?: return GbLearnsets.machineLabel(t, itemId)
        // With gen5, items 618..620 give TM93..TM95. With origin, items 537..574 give TM93..TM130.
        val hmCount = if (gen4.gen5) 6 else 8
        return when (itemId) {
            in 328..419 -> "TM${pad(itemId - 327, 2)}"
            in 420..<420 + hmCount -> "HM${pad(itemId - 419, 2)}"
            in 618..620 ->
                if (gen4.gen5) {
                    "TM${itemId - 525}"
                } else {
                    null
                }
            in 537..574 -> if (gen4.origin) "TM${itemId - 444}" else null
            else -> null
        }
    }

    /** Machine item id → machine index (0-based) into the DS move
     *  table: TMs first, then the HM block. */
    private fun dsMachine(
        t: Gen4DexTables,
        itemId: Int,
    ): Int? =
        when {
            // Indices 0..91 are TM01..TM92. With gen5, item 618 continues at index 92, and HM item
            // 420 maps to index tmCount.
            itemId in 328..419 -> itemId - 328

            t.gen5 && itemId in 618..(t.tmCount + 525) -> itemId - 526

            // The HM range ends with the move table, which holds moves.size - tmCount HM entries
            // after the TMs.
            itemId in 420..<(t.moves.size - t.tmCount + 420) -> t.tmCount + itemId - 420

            else -> null
        }

    /** Machine index (0-based) → machine item id; inverse of [dsMachine]. */
    private fun dsMachineItem(
        t: Gen4DexTables,
        i: Int,
    ): Int =
        when {
            // This mirrors dsMachine, so index 92 maps back to item 618. The middle branch is
            // reached only when tmCount exceeds 92.
            i < 92 -> 328 + i

            i < t.tmCount -> 618 + i -
                92

            else -> 420 + i - t.tmCount
        }

    /** Is the item a TM or HM the active game's data can resolve? */
    fun isTm(itemId: Int): Boolean =
        when {
            // DS machines count only once move stats are known. The ranges match machineLabel: 328
            // up to the last HM, plus 618..620 on gen5.
            isDsGame(activeGame) ->
                DsMoveStats.known() &&
                    (
                        itemId in 328..<420 + (if (isGen5(activeGame)) 6 else 8) ||
                            (isGen5(activeGame) && itemId in 618..620)
                    )

            // There are 58 items: 289..338 are TM01..TM50 and 339..346 are HM01..HM08.
            movesAreVanilla -> itemId in 289..346

            else -> false
        }

    /** "TM34"/"HM02" label for a machine item id. */
    fun tmLabel(itemId: Int): String =
        if (isDsGame(activeGame)) {
            when {
                // The blocks are checked from the highest down, because 618 and above would also
                // pass the HM and TM tests.
                itemId >= 618 -> "TM${itemId - 525}"

                itemId >= 420 -> "HM${pad(itemId - 419, 2)}"

                else -> "TM${pad(itemId - 327, 2)}"
            }
        } else {
            val gen3 = itemId - 289

            // For example, item 338 gives 49, which is TM50, and item 339 gives 50, which is HM01.
            if (gen3 < 50) "TM${pad(gen3 + 1, 2)}" else "HM${pad(gen3 - 49, 2)}"
        }

    /** The move a machine item teaches: from the DS move table, or
     *  from the TM/HM move list on non-DS games. */
    fun tmMove(
        t: PokedexTables,
        itemId: Int,
    ): Int? {
        if (!isTm(itemId)) return null
        // A DS table entry of 0 means no move. The Gen 3 list is never used while DS tables are
        // loaded, even when the DS lookup finds nothing.
        t.gen4?.let { g4 ->
            val mv = dsMachine(g4, itemId)?.let { g4.moves.getOrNull(it) }?.takeIf { it > 0 }
            if (mv != null) return mv
        }
        return DexDetails
            .tmhmMoves(t)
            ?.getOrNull(itemId - 289)
            ?.takeIf { it > 0 }
            ?.takeIf { t.gen4 == null }
    }

    /** Machine item id → move name for every machine the loaded
     *  tables map. */
    fun tmMoveNames(t: PokedexTables): Map<Int, String> {
        t.gen4?.let { g4 ->
            if (!DsMoveStats.known()) return emptyMap()
            // Keys are rebuilt from the table index through dsMachineItem, so they are the item
            // ids isTm accepts.
            return g4.moves.withIndex().filter { it.value > 0 }.associate {
                dsMachineItem(g4, it.index) to lookupMove(it.value).name
            }
        }
        if (!movesAreVanilla) return emptyMap()
        return DexDetails.tmhmMoves(t)?.withIndex()?.filter { it.value > 0 }?.associate {
            (it.index + 289) to
                lookupMove(it.value).name
        } ?: emptyMap()
    }

    /** The party member as [MoveAdvisor] sees it: known type ids,
     *  stats 1 and 4, level and the moves it knows. */
    fun adviceMon(mon: MonView): AdviceMon =
        AdviceMon(
            mon.types.map(::typeIdOf).filter { it != 0xFF },
            mon.stats?.stats?.getOrNull(1),
            mon.stats?.stats?.getOrNull(4),
            mon.level,
            mon.moves.map { it.id }.filter { it > 0 },
        )

    /** HM moves: from the loaded tables when they have them, else
     *  the vanilla list. */
    private fun hmMoves(t: PokedexTables): Set<Int> {
        // In both layouts the HMs follow the TMs: after tmCount entries on DS, and after the first
        // 50 in the Gen 3 list.
        t.gen4?.let { g4 -> return g4.moves.drop(g4.tmCount).toSet() }
        DexDetails.tmhmMoves(t)?.let { return it.drop(50).toSet() }
        return VANILLA_HM_MOVES
    }

    /**
     * Keys are whole value lists, so any change in tables, game, mon or bag machines misses the
     * cache. Each map is cleared outright once it grows past 64 entries.
     */
    private val optionsCache = LockedMap<List<Any?>, List<LearnOption>>()
    private val learnersCache = LockedMap<List<Any?>, List<TmLearner>>()

    /**
     * The bag is reduced to sorted machine ids, so bag order and non-machine items never split the
     * cache.
     */
    private fun optionsKey(
        t: PokedexTables,
        g: GuideTables?,
        mon: MonView,
        bag: List<ItemView>,
    ): List<Any?> = listOf(
        t,
        g,
        activeGame,
        mon.species,
        mon.level,
        mon.moves.map { it.id },
        mon.stats?.stats,
        bag.map { it.itemId }.filter(::isTm).sorted(),
        // machine labels only matter when there is no advice
        // (dsMachines reads them only there)
        if (advises) null else bag.mapNotNull { machineLabel(t, it.itemId) }.sorted(),
    )

    /**
     * This only looks up and returns null on a miss. Nothing is computed here.
     */
    fun cachedOptions(
        t: PokedexTables,
        g: GuideTables?,
        mon: MonView,
        bag: List<ItemView>,
    ): List<LearnOption>? = optionsCache.get(optionsKey(t, g, mon, bag))

    fun advise(
        t: PokedexTables,
        mon: MonView,
        move: Int,
    ): MoveAdvice {
        // DS move stats are loaded before advising, and the result of the load is ignored here.
        DsMoveStats.load()
        return MoveAdvisor.advise(adviceMon(mon), move, hmMoves(t))
    }

    fun options(
        t: PokedexTables,
        g: GuideTables?,
        mon: MonView,
        bag: List<ItemView>,
    ): List<LearnOption> {
        val key = optionsKey(t, g, mon, bag)
        optionsCache.get(key)?.let { return it }
        // The cache is checked first. Eggs, species 0 or below and games with nothing to teach get
        // an empty list that is not cached.
        if (mon.isEgg || mon.species <= 0 || !available(t, g)) return emptyList()
        // DS games advise only once their move stats load; otherwise
        // fall back to plain movesets
        if (advises && (!isDsGame(activeGame) || DsMoveStats.load())) {
            val am = adviceMon(mon)
            val hms = hmMoves(t)
            val up =
                upcoming(DexDetails.levelUp(t, g, mon.species).orEmpty(), mon.level, am.moves)
                    .map {
                        LearnOption(
                            it.move,
                            it.level,
                            "",
                            adviseOption(am, hms, it.move),
                        )
                    }
            val teach = DexDetails.teachable(t, g, mon.species).orEmpty()
            val teachMoves = teach.map { it.move }.toSet()
            // each machine item once, in item order, then ranked
            val canTeach =
                bag
                    .map { it.itemId }
                    .filter(::isTm)
                    .distinct()
                    .sorted()
                    .mapNotNull { item ->
                        val mv = tmMove(t, item) ?: return@mapNotNull null
                        // Machines whose move the species can't learn, or already knows, are
                        // dropped.
                        if (mv !in teachMoves || mv in am.moves) return@mapNotNull null
                        LearnOption(mv, 0, tmLabel(item), adviseOption(am, hms, mv))
                    }.sortedWith(
                        compareBy<LearnOption> { it.advice.verdict == Verdict.SKIP }
                            .thenByDescending { it.advice.gain },
                    )
            // Level-up moves come first. Machines follow, with SKIP verdicts last and higher gain
            // earlier.
            val result = up + canTeach
            if (optionsCache.size > 64) optionsCache.clear()
            optionsCache[key] = result
            return result
        }
        val onMoves = mon.moves.map { it.id }.filter { it > 0 }
        val up =
            upcoming(DexDetails.levelUp(t, g, mon.species).orEmpty(), mon.level, onMoves)
                .map { LearnOption(it.move, it.level, "", noAdvice(it.move)) }
        // teachable moves for machines found in the bag
        val extra = dsMachines(t, g, mon, bag, onMoves)
        // If advice is expected but DS stats failed to load, this result is not cached, so a later
        // call retries the load and can return advice.
        val result = up + extra
        // plain movesets are cached only while advice stays unavailable
        if (!advises) {
            if (optionsCache.size > 64) optionsCache.clear()
            optionsCache[key] = result
        }
        return result
    }

    private fun adviseOption(
        am: AdviceMon,
        hms: Set<Int>,
        move: Int,
    ): MoveAdvice = MoveAdvisor.advise(am, move, hms)

    /**
     * Moves at the current level count as upcoming. At level 20, with entries at 18, 20 and 25,
     * the result is 20 and 25.
     */
    private const val UPCOMING = 4

    /** Moves the species reaches at or after `level`, not already
     *  known, first occurrence of each, at most [UPCOMING]. */
    internal fun upcoming(
        moves: List<LevelMove>,
        level: Int,
        known: Collection<Int>,
    ): List<LevelMove> =
        moves
            .filter { it.level >= level && it.move !in known }
            .distinctBy { it.move }
            .take(UPCOMING)

    /**
     * Each member is keyed by everything adviceMon and the egg check read, in party order.
     */
    private fun learnersKey(
        t: PokedexTables,
        g: GuideTables?,
        party: List<MonView>,
        itemId: Int,
    ): List<Any?> = listOf(
        t,
        g,
        activeGame,
        itemId,
        party.map { p ->
            listOf(
                p.species,
                p.level,
                p.isEgg,
                p.moves.map { it.id },
                p.stats?.stats,
            )
        },
    )

    fun cachedLearners(
        t: PokedexTables,
        g: GuideTables?,
        party: List<MonView>,
        itemId: Int,
    ): List<TmLearner>? = learnersCache.get(learnersKey(t, g, party, itemId))

    /** Per-party verdict for one bag machine: already knows it, can
     *  learn it (with advice), or not able. */
    fun learners(
        t: PokedexTables,
        g: GuideTables?,
        party: List<MonView>,
        itemId: Int,
    ): List<TmLearner>? {
        val key = learnersKey(t, g, party, itemId)
        // The result is null, and not cached, when DS move stats fail to load or the item teaches
        // no move.
        learnersCache.get(key)?.let { return it }
        // DS games need their move stats before advising
        if (t.gen4 != null && !DsMoveStats.load()) return null
        val mv = tmMove(t, itemId) ?: return null
        val hms = hmMoves(t)
        val out =
            party.mapIndexed { i, p ->
                val am = adviceMon(p)
                when {
                    // Eggs are NOT_ABLE before any move check. Each result carries the party
                    // position.
                    p.isEgg -> TmLearner(i, TmFit.NOT_ABLE, null)

                    mv in am.moves -> TmLearner(i, TmFit.LEARNED, null)

                    DexDetails.teachable(t, g, p.species).orEmpty().any { it.move == mv } ->
                        TmLearner(i, TmFit.ABLE, MoveAdvisor.advise(am, mv, hms))

                    else -> TmLearner(i, TmFit.NOT_ABLE, null)
                }
            }
        if (learnersCache.size > 64) learnersCache.clear()
        learnersCache[key] = out
        return out
    }

    /** The party index worth the machine: highest advice gain among
     *  members with advice (skip and unsure verdicts excluded). */
    fun best(learners: List<TmLearner>): Int? =
        learners
            .filter { it.advice != null && it.advice.verdict != Verdict.SKIP && it.advice.verdict != Verdict.UNSURE }
            .maxByOrNull { it.advice!!.gain }
            ?.index
}

/** [n] in decimal, zero-padded to [width] digits: 5 gives "05" at width 2. */
private fun pad(n: Int, width: Int): String = n.toString().padStart(width, '0')
