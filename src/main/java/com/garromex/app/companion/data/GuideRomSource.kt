package com.garromex.app.companion.data

object GuideRomSource {

    private val lock = Any()

    private val encounters = LockedMap<Int, MapEncounters>()
    private val parties = LockedMap<Int, List<TrainerMon>>()

    // Tables the caches below were built against; sync() clears them when different tables arrive.
    @Volatile
    private var cachedFor: GuideTables? = null
    @Volatile
    private var headers: Map<Int, Long>? = null
    @Volatile
    private var dayHeaders: Map<Int, Long>? = null
    @Volatile
    private var nightHeaders: Map<Int, Long>? = null

    /** Drops everything read from the previous ROM, here and in the randomizer. */
    fun romChanged() {
        synchronized(lock) {
            // With null stored, the next sync() clears the caches whatever tables it is given,
            // even the same ones.
            cachedFor = null
        }
        GuideRandomizer.romChanged()
    }

    /** Clears the caches when asked about tables other than the ones they were built for. */
    private fun sync(t: GuideTables) {
        // Unlocked fast path through the volatile field; the usual call with unchanged tables
        // never takes the lock.
        if (cachedFor == t) return
        synchronized(lock) {
            // Checked again under the lock so that two callers with the same new tables clear the
            // caches only once.
            if (cachedFor == t) return
            encounters.clear()
            parties.clear()
            headers = null
            dayHeaders = null
            nightHeaders = null
            cachedFor = t
        }
    }

    /** Cache only: encounters() reads the ROM. */
    fun cachedEncounters(t: GuideTables, group: Int, num: Int, set: Int = 0): MapEncounters? {
        // Packs the cache key as group in bits 8-15, num in the low byte and set from bit 16, so
        // group 3, map 5, set 1 gives 0x10305; num above 255 would collide with the group.
        val key = (group shl 8 or num) or (set shl 16)
        // The cache holds encounters from before the randomizer, so the randomizer is applied on
        // every read and its changes never reach the cache.
        return if (cachedFor == t) encounters.get(key)?.let(GuideRandomizer::wild) else null
    }

    /** Cache only. */
    fun cachedParty(t: GuideTables, trainer: Int): List<TrainerMon>? =
        if (cachedFor == t) parties.get(trainer) else null

    /** A map's wild encounters for one header set, dive water included, as the randomizer presents them. */
    fun encounters(t: GuideTables, group: Int, num: Int, set: Int = 0): MapEncounters? {
        val e = romEncounters(t, group, num, set) ?: return null
        return e.let(GuideRandomizer::wild)
    }

    /** Fills the dive list with the water encounters of the map diving leads to, if it has any. */
    private fun withDive(t: GuideTables, group: Int, num: Int, set: Int, e: MapEncounters): MapEncounters {
        val (dg, dn) = runCatching { MapSections.diveTarget(t, group, num) }.getOrNull() ?: return e
        // A map whose dive target is itself gets no dive list.
        if (dg == group && dn == num) return e
        // dive = false reads the target without looking up its own dive map and without caching it
        // under the target's key, so dive links cannot chain or recurse.
        val water = romEncounters(t, dg, dn, set, dive = false)?.water ?: emptyList()
        return if (water.isEmpty()) e else e.copy(dive = water)
    }

    /** encounters() before the randomizer. Only results with the dive list folded in are cached. */
    private fun romEncounters(t: GuideTables, group: Int, num: Int, set: Int, dive: Boolean = true): MapEncounters? {
        sync(t)
        val key = (group shl 8 or num) or (set shl 16)
        // A hit is always the dive-merged form, because only that form is stored.
        encounters.get(key)?.let { return it }
        val e = runCatching {
            val ct = t.timeOfDayWild
            // Separate day/night arrays are tried first; the alternate header stride is used only
            // when the tables have no time-of-day wild data.
            val h = timedHeader(t, group.shl(8) or num, set)
                ?: headerIndex(t)[group.shl(8) or num]?.let { if (ct == null) alternateHeader(t, it, set) else it }
                ?: return@runCatching MapEncounters(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
            val hdr = readRom(h, wildHeaderStride(t))
            // With time-of-day tables the requested set goes first, then the fallback set;
            // otherwise the default set goes first, then the rest.
            val sets = if (ct != null) listOf(set.coerceIn(0, t.wildSets - 1), ct.fallback).distinct()
                else listOf(t.wildSet) + (0 until t.wildSets).filter { it != t.wildSet }
            read(t, hdr) { off ->
                // The first set with a non-null pointer for this method wins.
                t.wildLayout?.let { hdr.u32le(4 + it.place(off) * 4) }
                    ?: sets.map { hdr.u32le(4 + it * wildSetStride(t) + off * 4) }.firstOrNull { it != 0L } ?: 0L
            }
        }.onFailure { Logs.w("encounters $group.$num failed", it) }.getOrNull()
        // A map without a header yields empty lists rather than null and so is cached; only a
        // failed read returns null, is not cached and is retried next time.
        if (!dive || e == null) return e
        return withDive(t, group, num, set, e!!).also { encounters.set(key, it) }
    }

    /** The first of [pinSlotSets]. */
    fun pinSlots(
        t: GuideTables, method: WildPin.Method, group: Int, num: Int, set: Int = 0,
    ): WildPin.Slots? = pinSlotSets(t, method, group, num, set).firstOrNull()

    /** Every distinct slot table the map's header sets carry for [method], trimmed to its valid slots. */
    fun pinSlotSets(
        t: GuideTables, method: WildPin.Method, group: Int, num: Int, set: Int = 0,
    ): List<WildPin.Slots> {
        sync(t)
        return runCatching {
            val first = headerIndex(t)[group.shl(8) or num] ?: return@runCatching emptyList()
            val h = readRom(alternateHeader(t, first, set), wildHeaderStride(t))
            val off = method.index
            val candidates = t.wildLayout?.let { listOf(h.u32le(4 + it.place(off) * 4)) }
                ?: (listOf(t.wildSet) + (0 until t.wildSets).filter { it != t.wildSet })
                    .map { h.u32le(4 + it * wildSetStride(t) + off * 4) }
            // LAND is cut to the table's land slot count, clamped to at least 1 and at most the
            // method's slots.
            val want = if (method == WildPin.Method.LAND) t.landSlots.coerceIn(1, method.slots)
                else method.slots
            val out = ArrayList<WildPin.Slots>(candidates.size)
            // Several sets can point at the same slot table; each table is reported once.
            val seen = HashSet<Long>(candidates.size)
            for (info in candidates) {
                // Skip pointers outside the ROM before reading through them.
                if (!Gfx.inRom(info)) continue
                // As in slots(), the slot table pointer sits 4 bytes into the info block.
                val table = readRom(info + 4, 4).u32le(0)
                if (!Gfx.inRom(table) || !seen.add(table)) continue
                var hex = readRom(table, 4 * want)
                // Drop trailing invalid slots.
                var n = want
                // For example, with want = 12 and the last two slots invalid, n becomes 10 and the
                // bytes are cut to 40; a table with no valid slots is skipped.
                while (n > 0 && !WildPin.isValidSlot(hex, n - 1)) n--
                if (n == 0) continue
                if (n != want) hex = hex.copyOf(4 * n)
                out.add(WildPin.Slots(table, hex, method, n))
            }
            out
        }.onFailure { Logs.w("$method slots $group.$num failed", it) }.getOrElse { emptyList() }
    }

    /** The header [set] strides past [first] if it starts with the same map key, else [first]. */
    private fun alternateHeader(t: GuideTables, first: Long, set: Int): Long {
        // Set 0 and negative sets always use the first header.
        if (set <= 0) return first
        val firstKey = readRom(first, 2)
        val neighbour = first + set.toLong() * wildHeaderStride(t)
        // Only the 2-byte group/num key is compared; a neighbour for another map means this map
        // has no such set.
        return if (readRom(neighbour, 2).contentEquals(firstKey)) neighbour else first
    }

    /** Header from the separate day (set 0) or night (set 1+) header arrays, where the game has them. */
    private fun timedHeader(t: GuideTables, key: Int, set: Int): Long? {
        val ct = t.nightWild?.takeIf { it.arrays } ?: return null
        return if (set >= 1) {
            (nightHeaders ?: indexHeaders(ct.nightHeaders).also { synchronized(lock) { if (cachedFor == t) nightHeaders = it } })[key]
        } else {
            (dayHeaders ?: indexHeaders(ct.dayHeaders).also { synchronized(lock) { if (cachedFor == t) dayHeaders = it } })[key]
        }
    }

    /**
     * How many header sets a map has: 2 with separate day/night arrays, otherwise the run of
     * following headers for the same map (at most 8) where the map uses sets at all.
     */
    private fun headerRun(t: GuideTables, group: Int, num: Int): Int {
        val ct = t.nightWild
        val key = group.shl(8) or num
        // With day/night arrays the count is 2 if either array lists the map, else 1.
        if (ct?.arrays == true) return if (timedHeader(t, key, 0) != null || timedHeader(t, key, 1) != null) 2 else 1
        // Maps with no set variable that the night rules do not cover are read as a single set.
        if (!t.wildSetVars.containsKey(key) && t.nightWild?.applies(group, num) != true) return 1
        var n = 1
        val first = headerIndex(t)[key] ?: return n
        // Stops at the first neighbour that belongs to another map, or at 8.
        while (n < 8 && alternateHeader(t, first, n) != first) n++
        return n
    }

    /** Every group.num the ROM has a wild header for. */
    fun wildMapKeys(t: GuideTables): Set<Int> { sync(t); return runCatching { headerIndex(t).keys }.getOrNull() ?: emptySet() }

    /** Each of a map's encounter sets. */
    fun encounterSets(t: GuideTables, group: Int, num: Int): List<MapEncounters> {
        sync(t)
        val run = headerRun(t, group, num)
        // Several headers go through encounters() and so get caching and the dive list; one header
        // is split into the sets stored inside it.
        if (run > 1) return (0 until run).mapNotNull { encounters(t, group, num, it) }
        return romEncounterSets(t, group, num).map(GuideRandomizer::wild)
    }

    /** One entry per set inside the map's single header, read straight from the ROM. */
    private fun romEncounterSets(t: GuideTables, group: Int, num: Int): List<MapEncounters> {
        val first = headerIndex(t)[group.shl(8) or num] ?: return emptyList()
        val hdr = readRom(first, wildHeaderStride(t))
        // An explicit layout has a single set per header.
        val sets = if (t.wildLayout == null) t.wildSets else 1
        return (0 until sets).map { v ->
            read(t, hdr) { off -> t.wildLayout?.let { hdr.u32le(4 + it.place(off) * 4) } ?: hdr.u32le(4 + v * wildSetStride(t) + off * 4) }
        }
    }

    /**
     * A trainer's party read from the ROM. The low 16 bits of [id] are the trainer, the high bits
     * pick an alternate trainer table (1 also selects the hard party where there is one).
     */
    fun party(t: GuideTables, id: Int): List<TrainerMon>? {
        sync(t)
        parties.get(id)?.let { return it }
        val mons = runCatching {
            val slot = id and 0xffff
            val block = id shr 16
            // Block 0 gives index -1 and goes straight to the main table; an alternate record with
            // a zero first byte and a zero party pointer counts as empty and falls back as well.
            val rec = t.altTrainers.getOrNull(block - 1)
                ?.let { readRom(it + slot.toLong() * t.trainerStride, t.trainerStride) }
                ?.takeUnless { it[0].toInt() == 0 && it.u32le(t.trainerPartyOff) == 0L }
                ?: readRom(t.trainers + slot.toLong() * t.trainerStride, t.trainerStride)
            val flags = rec[0].toInt() and 0xff
            val dhb = t.trainerSizeOff
            var n = rec[dhb].toInt() and 0xff
            // With a hard party the size byte holds both counts: hard in the high nybble, normal in the low one.
            val hard = t.trainerHardPartyOff >= 0 && block == 1
            // For example, a size byte of 0x53 gives 5 members for the hard party and 3 for the
            // normal one.
            if (t.trainerHardPartyOff >= 0) { val b = rec[dhb].toInt() and 0xff; n = if (hard) b shr 4 else b and 0xf }
            val ptr = rec.u32le(if (hard) t.trainerHardPartyOff else t.trainerPartyOff)
            // A bad count or pointer caches an empty party rather than null.
            if (n !in 1..6 || !Gfx.inRom(ptr)) return@runCatching emptyList<TrainerMon>()
            // Explicit per-member layout; members without moves get their level-up moves.
            t.trainerMon?.let { lay ->
                val blob = readRom(ptr, n * lay.stride)
                return@runCatching (0 until n).map { j ->
                    val o = j * lay.stride
                    TrainerMon(
                        blob.u16le(o + lay.speciesOff), blob[o + lay.levelOff].toInt() and 0xff,
                        blob.u16le(o + lay.itemOff),
                        (0 until 4).map { k -> blob.u16le(o + lay.movesOff + k * 2) }.filter { it != 0 }
                            .ifEmpty { defaultMoves(t, blob.u16le(o + lay.speciesOff),
                                blob[o + lay.levelOff].toInt() and 0xff) },
                    )
                }
            }
            // This flag check applies only to the type-bit format below, not to the explicit
            // layout above.
            if ((t.trainerUnreadFlags and flags) != 0) return@runCatching emptyList<TrainerMon>()
            // Trainer type bits: bit 0 = custom moves (16-byte members), bit 1 = held item.
            val classic = (rec[0].toInt() and 1) != 0
            val moves = (rec[0].toInt() and 2) != 0
            // The stride table is indexed by the two low type bits; without one, 16 bytes with
            // custom moves, else 8.
            val stride = t.trainerMonStrides?.getOrNull(rec[0].toInt() and 0x3) ?: if (classic) 16 else 8
            val blob = readRom(ptr, n * stride)
            (0 until n).map { j ->
                val h = j * stride + t.trainerMonHeader
                val movesAt = if (moves) t.trainerItemMovesOff + h else h + 6
                TrainerMon(
                    blob.u16le(h + 4), blob[h + 2].toInt() and 0xff,
                    if (moves) blob.u16le(h + 6) else 0,
                    if (classic) (0 until 4).map { k -> blob.u16le(movesAt + k * 2) }.filter { it != 0 }
                    else defaultMoves(t, blob.u16le(h + 4), blob[h + 2].toInt() and 0xff),
                )
            }
        }.onFailure { Logs.w("trainer $id failed", it) }.getOrNull()
        // Failures give null and are left uncached, so they are retried.
        if (mons != null) parties.set(id, mons)
        return mons
    }

    /** The last four distinct moves learnt by [level], from one of three learnset encodings. */
    private fun defaultMoves(t: GuideTables, species: Int, level: Int): List<Int> {
        if (t.learnsets == 0L) return emptyList()
        val ptr = readRom(t.learnsets + species.toLong() * t.learnsetStride, 4).u32le(0)
        if (!Gfx.inRom(ptr)) return emptyList()
        val live = ArrayDeque<Int>()
        fun learn(mv: Int) {
            // A move already known keeps its place; the fifth new move pushes out the oldest, so
            // learning A, B, C, D, E leaves B, C, D, E.
            if (mv in live) return
            if (live.size == 4) live.removeFirst()
            live.addLast(mv)
        }
        if (t.learnsetPairs) {
            // 2-byte move, 2-byte level, 0xFFFF-terminated.
            val tab = readRom(ptr, 256)
            // 256 bytes hold 64 pairs; a list with no terminator inside them is cut at 64.
            for (i in 0 until tab.size - 3 step 4) {
                val mv = tab.u16le(i)
                if (mv == 0xFFFF || tab.u16le(i + 2) > level) break
                learn(mv)
            }
            return live.toList()
        }
        if (t.learnsetCfru) {
            // 2-byte move, 1-byte level, 0xFF-terminated.
            val tab = readRom(ptr, 192)
            // 192 bytes hold 64 three-byte entries.
            for (i in 0 until tab.size - 2 step 3) {
                val lv = tab[i + 2].toInt() and 0xff
                if (lv == 0xFF || lv > level) break
                learn(tab.u16le(i))
            }
            return live.toList()
        }
        // Packed: level in the top 7 bits, move in the low 9.
        val tab = readRom(ptr, 128)
        var i = 0
        while (i + 1 < tab.size) {
            val e = tab.u16le(i); i += 2
            // For example, 0x0A21 is level 5 (0x0A21 >> 9) and move 33 (0x0A21 & 0x1FF).
            if (e == 0xFFFF || (e ushr 9) > level) break
            learn(e and 0x1FF)
        }
        return live.toList()
    }

    /**
     * A header is 4 bytes, then one block per set; with 3 sets it takes 3 × 20 + 4 = 64 bytes.
     */
    private fun wildSetStride(t: GuideTables): Int = if (t.wildSets > 1) 20 else 16

    private fun wildHeaderStride(t: GuideTables): Int = t.wildLayout?.stride ?: (t.wildSets * wildSetStride(t) + 4)

    /** Index of the wild header block, built once per tables and reused by every map's lookup. */
    private fun headerIndex(t: GuideTables): Map<Int, Long> =
        headers ?: indexHeaders(t.wildHeaders, wildHeaderStride(t)).also {
            // Stored only while the caches still belong to these tables.
            synchronized(lock) { if (cachedFor == t) headers = it }
        }

    /** Key → header address, first occurrence each; stops at a 0xFF group byte or 512 entries. */
    private fun indexHeaders(start: Long, stride: Int = 20): Map<Int, Long> {
        val out = HashMap<Int, Long>()
        if (!Gfx.inRom(start)) return out
        var p = start
        while (out.size < 512) {
            val h = readRom(p, 2)
            if (h[0] == 0xFF.toByte()) break
            // Only the first header per key is kept; later ones for the same map are found by
            // alternateHeader() striding from it.
            out.putIfAbsent((h[0].toInt() and 0xff shl 8) or (h[1].toInt() and 0xff), p)
            p += stride
        }
        return out
    }

    /** One header set's encounters: 12 land, 5 water, 5 rock smash and 10 fishing slots split 2/3/5 across the rods. */
    private fun read(t: GuideTables, h: ByteArray, ptr: (Int) -> Long): MapEncounters {
        val odds = t.wildLayout?.odds ?: WildOdds.GEN3
        val fish = slots(ptr(3), 10)
        return MapEncounters(
            merge(slots(ptr(0), 12), odds.land), merge(slots(ptr(1), 5), odds.water),
            merge(slots(ptr(2), 5), odds.rockSmash),
            merge(fish.take(2), odds.oldRod), merge(fish.drop(2).take(3), odds.goodRod),
            merge(fish.drop(5), odds.superRod),
            sand = t.wildLayout?.takeIf { it.sand >= 0 }
                ?.let { merge(slots(h.u32le(4 + it.sand * 4), odds.sand.size), odds.sand) } ?: emptyList(),
        )
    }

    /** Raw (species, min level, max level) slots; padding is dropped in [merge]. */
    private fun slots(infoPtr: Long, n: Int): List<Triple<Int, Int, Int>> {
        if (!Gfx.inRom(infoPtr)) return emptyList()
        val tables = readRom(infoPtr + 4, 4)
        val p = tables.u32le(0)
        if (!Gfx.inRom(p)) return emptyList()
        val s = readRom(p, n * 4)
        // Each slot is 4 bytes: min level, max level, then a 2-byte species.
        return List(n) {
            val o = it * 4
            Triple(s.u16le(o + 2), s[o].toInt() and 0xff, s[o + 1].toInt() and 0xff)
        }
    }

    /**
     * Zero-species and out-of-range slots are skipped; a species seen several times in one list
     * sums its chances, each slot weighted by the odds at its position.
     */
    private fun merge(slots: List<Triple<Int, Int, Int>>, weights: List<Int>): List<EncounterSlot> =
        slots.withIndex()
            .filter { it.value.first != 0 && it.value.second in 1..100 && it.value.third in 1..100 }
            .groupBy { it.value.first }
            .map { (sp, rows) ->
                EncounterSlot(
                    sp,
                    rows.minOf { minOf(it.value.second, it.value.third) },
                    rows.maxOf { maxOf(it.value.second, it.value.third) },
                    rows.sumOf { weights.getOrElse(it.index) { 0 } },
                )
            }.sortedByDescending { it.percent }

    /** Reads ROM through the core, at most 512 bytes per call. */
    private fun readRom(addr: Long, len: Int): ByteArray = ByteArray(len).also { buf ->
        var i = 0; while (i < len) {
            // For example, 1200 bytes are read as 512, 512 and 176.
            val n = minOf(512, len - i)
            PokedexSource.reader.readCoreMemory(addr + i, n).copyInto(buf, i, 0, n); i += n
        }
    }
}
