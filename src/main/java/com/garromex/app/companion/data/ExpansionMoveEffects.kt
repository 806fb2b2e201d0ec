package com.garromex.app.companion.data

/**
 * Labels the moves of an expansion ROM's move table with a [MoveEffect], learning the
 * table's field layout from known moves instead of relying on fixed offsets.
 */
object ExpansionMoveEffects {

    /**
     * A named labeler: turns a move's argument byte into its effect. Anchors sharing a
     * [key] describe the same effect.
     */
    class Anchor(val name: String, val fx: (argument: Int) -> MoveEffect?) {
        /**
         * Anchors ending in _ARG key by name because their effect depends on the argument; the
         * rest key by their effect for argument 0, so distinct anchors giving an equal effect
         * count as agreeing, and a null effect falls back to the name.
         */
        val key: Any get() = if (name.endsWith("_ARG")) name else fx(0) ?: name
    }

    /** Field positions learned from one ROM's move table; -1 where a field was not found. */
    class Learned(
        val plainEffect: Int,
        val numbers: Map<Int, Anchor>,
        val byId: Map<Int, Anchor>,
        val faintBit: Int,
        val multiHitBit: Int,
        val strikeBit: Int,
        val critBit: Int,
        val alwaysCritBit: Int,
        /** Byte offset of the move argument; -1 = not detected. */
        val argOffset: Int,
        val addCountBit: Int,
        val addPtrOffset: Int,
        val selfBit: Int,
        val selfEffects: Map<Int, MoveEffect>,
        val recoilBit: Int = -1,
    )

    private const val ADD_ENTRY = 4  // bytes per additional-effect entry
    private const val EFFECT_OFF = 8  // record offset of the u16 base effect
    private const val MAX_MOVES = 1024
    /** Exempt from the faint flag. */
    private const val MIND_BLOWN = 673

    /**
     * Volatile so a thread reading effects sees the array most recently set by use.
     */
    @Volatile
    var effects: Array<MoveEffect?>? = null
        private set

    /**
     * Anchors: move id → effect shape. A move whose base effect matches an anchor's is
     * labeled with that anchor.
     */
    private val ANCHORS: Map<Int, Anchor> = buildMap {
        fun Anchor.on(vararg ids: Int) { for (k in ids) put(k, this) }
        // fixed or level-based damage
        named("EXPLOSION").on(0x78, 0x99)
        named("LEVEL_DAMAGE").on(0x45, 0x65)
        // An argument of 0 yields no effect.
        Anchor("FIXED_ARG") { arg -> if (arg > 0) MoveEffect(fixed = FixedDamage.AMOUNT, amount = arg) else null }.on(0x31, 0x52)
        named("SUPER_FANG").on(0xa2)
        named("PSYWAVE").on(0x95)
        named("ENDEAVOR").on(0x11b)
        named("OHKO").on(0x0c, 0x20, 0x5a, 0x149)
        // multi-strike
        named("MULTI_HIT").on(0x1f, 0x2a, 0x83, 0x8c, 0x124, 0x14b, 0x15e)
        named("TRIPLE_KICK").on(0xa7)
        // two-turn moves
        named("SOLAR_BEAM").on(0x4c)
        named("RAZOR_WIND").on(0x0d)
        named("SKULL_BASH").on(0x82)
        fx("SKY_ATTACK", MoveEffect(charge = 1)).on(0x8f)
        named("SEMI_INVULNERABLE").on(0x13, 0x5b, 0x123, 0x154)
        fx("SHADOW_FORCE", MoveEffect(charge = 1)).on(0x1d3, 0x236)
        fx("TWO_TURN_STATUS", MoveEffect(charge = 1)).on(0x229, 0x22a)
        named("BEAT_UP").on(0xfb)
        named("SPIT_UP").on(0xff)
        named("PRESENT").on(0xd9)
        named("RETURN").on(0xd8)
        named("FRUSTRATION").on(0xda)
        named("LOW_KICK").on(0x43, 0x1bf)
        named("COUNTER").on(0x44)
        named("MIRROR_COAT").on(0xf3)
        named("BIDE").on(0x75)
        // variable power
        fx("UNKNOWN_POWER", MoveEffect(unknownDamage = true)).on(0x16b, 0x176, 0x178, 0x170, 0x182)
        fx("WEIGHT", MoveEffect(unknownDamage = true)).on(0x1e4, 0x217)
        // recoil percentage taken from the move argument
        Anchor("RECOIL_ARG") { arg -> if (arg in 1..100) MoveEffect(recoilDiv = (100 / arg).coerceAtLeast(1)) else null }.on(0x24, 0x26)
        named("ABSORB").on(0x47, 0x48, 0xca, 0x8d)
        named("DREAM_EATER").on(0x8a)
        named("SNORE").on(0xad)
        named("FOCUS_PUNCH").on(0x108)
        named("FAKE_OUT").on(0xfc)
        named("FALSE_SWIPE").on(0xce)
        named("FUTURE_SIGHT").on(0xf8, 0x161)
        named("FACADE").on(0x107)
        named("ERUPTION").on(0x11c, 0x143)
        named("FLAIL").on(0xaf, 0xb3)
        named("MAGNITUDE").on(0xde)
        named("SMELLINGSALT").on(0x109)
        named("ROLLOUT").on(0xcd, 0x12d)
        named("FURY_CUTTER").on(0xd2)
        named("REVENGE").on(0x117, 0x1a3)
        // conditional power rules
        fx("WAKE_UP_SLAP", MoveEffect(power = PowerRule.WAKE_UP_SLAP)).on(0x166)
        fx("GYRO_BALL", MoveEffect(power = PowerRule.GYRO_BALL)).on(0x168)
        fx("BRINE", MoveEffect(power = PowerRule.BRINE)).on(0x16a)
        fx("WRING_OUT", MoveEffect(power = PowerRule.WRING_OUT)).on(0x17a, 0x1ce)
        fx("PAYBACK", MoveEffect(power = PowerRule.PAYBACK)).on(0x173)
        fx("HEX", MoveEffect(power = PowerRule.HEX)).on(0x1fa)
        fx("VENOSHOCK", MoveEffect(power = PowerRule.VENOSHOCK)).on(0x1da)
        fx("ACROBATICS", MoveEffect(power = PowerRule.ACROBATICS)).on(0x200)
        fx("STORED_POWER", MoveEffect(power = PowerRule.STORED_POWER)).on(0x1f4)
        fx("ECHOED_VOICE", MoveEffect(power = PowerRule.ECHOED_VOICE)).on(0x1f1)
        fx("ELECTRO_BALL", MoveEffect(power = PowerRule.ELECTRO_BALL)).on(0x1e6)
        fx("FINAL_GAMBIT", MoveEffect(selfFaint = true, fixed = FixedDamage.USER_HP)).on(0x203)
        fx("FOUL_PLAY", MoveEffect(targetAttack = true)).on(0x1ec)
        fx("PSYSHOCK", MoveEffect(hitsDefense = true)).on(0x1d9, 0x21c, 0x224)
    }

    /** Move id → self effect carried by its additional-effect entry. */
    private val SELF_ANCHORS: Map<Int, MoveEffect> = buildMap {
        for (id in listOf(63, 416, 307, 308, 338, 439, 459)) put(id, MoveEffect(recharge = 1))
        for (id in listOf(315, 434, 437, 354)) put(id, MoveEffect(selfDrops = listOf(3), selfDropBy = 2))
        put(276, MoveEffect(selfDrops = listOf(0, 1), selfDropBy = 1))
        put(370, MoveEffect(selfDrops = listOf(1, 4), selfDropBy = 1))
        put(359, MoveEffect(selfDrops = listOf(2), selfDropBy = 1))
        put(557, MoveEffect(selfDrops = listOf(2, 1, 4), selfDropBy = 1))
    }

    /** Moves without any of the learned flags. */
    private val PLAIN = listOf(1, 33, 85, 53, 89, 57, 58, 94, 55, 10, 17, 52, 84, 93, 98)
    /** Moves without additional-effect entries. */
    private val NO_ADD = listOf(1, 33, 89, 57, 55, 17, 98)
    /** Moves with two additional-effect entries. */
    private val TWO_ADDS = listOf(422, 423, 424)

    /**
     * Passing null clears the stored effects.
     */
    fun use(e: Array<MoveEffect?>?) { effects = e }

    /** Anchor labeling its moves with the canonical effect called [name]. */
    private fun named(name: String): Anchor = Anchor(name) { moveEffectOf(name) }

    /** Anchor labeling its moves with [e]. */
    private fun fx(name: String, e: MoveEffect): Anchor = Anchor(name) { e }

    /**
     * Reads the move table at [base] and labels it, or null when the arguments are out of
     * range, the read fails or the layout cannot be learned.
     */
    fun read(reader: MemoryReader, base: Long, stride: Int, count: Int): Array<MoveEffect?>? {
        // The u16 effect at offset 8 and the argument search from offset 12 need records of at
        // least 16 bytes.
        if (base <= 0L || stride < 16 || count <= 0) return null
        // Tables larger than MAX_MOVES are truncated, bounding the read to MAX_MOVES * stride
        // bytes.
        val n = count.coerceAtMost(MAX_MOVES)
        // Any failure of the reader becomes null so a bad address never escapes as an exception.
        val rom = { addr: Long, len: Int -> try { reader.readCoreMemory(addr, len) } catch (_: Throwable) { null } }
        val records = rom(base, n * stride) ?: return null
        val l = learn(records, stride, n, rom) ?: return null
        return build(records, stride, n, l, rom)
    }

    // --- the learning ------------------------------------------------------------------

    private fun learnHas(n: Int, v: Int): Boolean = v in 1 until n
    private fun learnEff(bs: ByteArray, stride: Int, i: Int) = u16le(bs, i * stride + EFFECT_OFF)
    private fun learnField(bs: ByteArray, stride: Int, i: Int, bit: Int, w: Int): Int = bitField(bs, i * stride, bit, w)

    fun learn(records: ByteArray, stride: Int, n: Int, rom: (Long, Int) -> ByteArray?): Learned? {
        // Moves 1 and 33 must both exist and share a base effect; that effect is taken as the
        // plain one, and any other table is rejected.
        if (!(learnHas(n, 33) && learnEff(records, stride, 1) == learnEff(records, stride, 33))) return null

        val plainEffect = learnEff(records, stride, 1)
        val bits = stride * 8

        // ARG OFFSET: the only byte holding 20 on move 49, 40 on move 82 and 0 on move 33.
        val argOffset = (12 until stride).filter { f ->
            learnHas(n, 82)
                && records[49 * stride + f].toInt() == 20
                && records[82 * stride + f].toInt() == 40
                && records[33 * stride + f].toInt() == 0
        }.singleOrNull() ?: -1

        // EFFECT LABELS: anchors grouped by their move's base effect. A group whose anchors
        // agree labels the whole effect; a group with one dissenter next to an agreeing
        // majority of at least three labels the effect by the majority and the dissenter by id.
        val groups = HashMap<Int, MutableList<Pair<Int, Anchor>>>()
        ANCHORS.forEach { (id, shape) ->
            if (learnHas(n, id)) groups.getOrPut(learnEff(records, stride, id)) { mutableListOf() } += id to shape
        }
        /** Base effect → anchor labeling every move with that effect. */
        val numbers = HashMap<Int, Anchor>()
        /** Move id → anchor for moves that differ from their effect's majority. */
        val byId = HashMap<Int, Anchor>()
        groups.forEach { (effect, list) ->
            if (effect == plainEffect || effect == 0) return@forEach
            val byKey = list.groupBy { it.second.key }
            if (byKey.size == 1) {
                numbers[effect] = list.first().second
                return@forEach
            }
            // byKey has at least two groups here, so maxBy always finds one; with equal sizes the
            // first group wins.
            val largest = byKey.values.maxBy { it.size }
            // Only one dissenter is tolerated, e.g. four anchors agreeing and one differing; with
            // two or more dissenters, or a majority under three, the effect stays unlabeled.
            if (largest.size >= 3 && list.size - largest.size == 1) {
                numbers[effect] = largest.first().second
                list.filter { it !in largest }.forEach { (id, anchor) -> byId[id] = anchor }
            }
        }

        // The single bit set on every present move of [ids], clear on every present plain or
        // [extra] move, and set on the fewest other moves (at most [maxOthers]); -1 if none.
        fun flag(ids: List<Int>, maxOthers: Int, extra: List<Int> = emptyList()): Int {
            val present = ids.filter { learnHas(n, it) }
            // One present move cannot separate the flag from bits set by chance, so at least two
            // are required.
            if (present.size < 2) return -1
            val candidates = (0 until bits).filter { bit ->
                present.all { learnField(records, stride, it, bit, 1) == 1 }
                    && (PLAIN + extra).filter { learnHas(n, it) }.none { learnField(records, stride, it, bit, 1) == 1 }
            }
            val scored = candidates.map { bit ->
                bit to (1 until n).count { x -> x !in present && learnField(records, stride, x, bit, 1) == 1 }
            }.filter { it.second <= maxOthers }
            val fewest = scored.minOfOrNull { it.second } ?: return -1
            // A tie for the fewest other moves is ambiguous and yields -1 rather than an arbitrary
            // bit.
            return scored.filter { it.second == fewest }.singleOrNull()?.first ?: -1
        }

        // FAINT: the user faints after the hit
        val faintBit = flag(listOf(120, 153), 3)
        // MULTI-HIT: 2-5 hits
        val multiHitBit = flag(listOf(31, 42, 131, 140, 292, 331, 350), 30)
        // ALWAYS CRIT
        val alwaysCritBit = flag(listOf(480, 524), 8)

        // STRIKE COUNT: a 4-bit field that is 2 on moves 24 and 155 and at most 1 on every plain move.
        val strikeBit = (0..bits - 4).filter { bit ->
            learnHas(n, 155)
                && learnField(records, stride, 24, bit, 4) == 2
                && learnField(records, stride, 155, bit, 4) == 2
                && PLAIN.filter { learnHas(n, it) }.all { learnField(records, stride, it, bit, 4) in 0..1 }
        }.singleOrNull() ?: -1

        // CRIT STAGE: a 2-bit field that is 1 on the high-crit moves and 0 on every plain move.
        val critBit = (0..bits - 2).filter { bit ->
            val v = listOf(2, 163, 152, 75).filter { learnHas(n, it) }
            // At least three of the four high-crit moves must be present for the field to be
            // trusted.
            v.size >= 3 && v.all { learnField(records, stride, it, bit, 2) == 1 }
                && PLAIN.filter { learnHas(n, it) }.all { learnField(records, stride, it, bit, 2) == 0 }
        }.singleOrNull() ?: -1

        // ADDITIONAL-EFFECT POINTER: a word holding a ROM pointer on every move with additional
        // effects and 0 on moves 1 and 33.
        val addMoves = listOf(63, 315, 85, 53, 58, 7, 8, 9, 52, 59).filter { learnHas(n, it) }
        // Only word-aligned offsets from 12 are tried; a candidate must hold a value in
        // [134217728, 167772160), the range treated as ROM pointers, on every move in the list,
        // and 0 on moves 1 and 33.
        val addPtrOffset = (12..stride - 4 step 4).filter { f ->
            addMoves.all { u32le(records, it * stride + f) in 134217728L until 167772160L }
                && u32le(records, 33 * stride + f) == 0L && u32le(records, stride + f) == 0L
        }.singleOrNull() ?: -1

        // ADDITIONAL-EFFECT COUNT: a 2-bit field that is 1 on the moves above, 0 on moves without
        // additional effects and 2 on moves with two.
        val addCountBit = if (addPtrOffset < 0) -1 else {
            val counts = (0..bits - 2).filter { bit ->
                addMoves.all { learnField(records, stride, it, bit, 2) == 1 }
                    && NO_ADD.filter { learnHas(n, it) }.all { learnField(records, stride, it, bit, 2) == 0 }
                    && TWO_ADDS.filter { learnHas(n, it) }.all { learnField(records, stride, it, bit, 2) == 2 }
            }
            // ties go to the bit with the fewest counts that lack a ROM pointer
            val scored = counts.map { bit ->
                bit to (1 until n).count { x ->
                    learnField(records, stride, x, bit, 2) != 0 && u32le(records, x * stride + addPtrOffset) !in 134217728L until 167772160L
                }
            }
            val fewest = scored.minOfOrNull { it.second }
            // With no candidates fewest is null, nothing matches it and the result is -1.
            scored.filter { it.second == fewest }.singleOrNull()?.first ?: -1
        }

        // The single additional-effect entry of move [id] read from ROM; null unless it has exactly one.
        fun entry(id: Int): Long? =
            if (learnHas(n, id) && learnField(records, stride, id, addCountBit, 2) == 1)
                // Only the first 4-byte entry is read; a failed read gives null and the move is
                // skipped as an anchor.
                rom(u32le(records, id * stride + addPtrOffset), 4)?.let { u32le(it, 0) }
            else null

        // SELF BIT: the entry bit set on every self-affecting anchor and clear on the others;
        // the remaining entry bits then key the self effects.
        val selfEffects = HashMap<Int, MoveEffect>()
        val selfBit: Int
        if (addCountBit >= 0) {
            // Only self anchors with exactly one additional-effect entry contribute.
            val selfEntries = SELF_ANCHORS.keys.mapNotNull { entry(it) }
            val otherEntries = listOf(85, 53, 58, 252).mapNotNull { entry(it) }
            // At least three self anchors and two other moves must yield an entry, and exactly one
            // bit must split them.
            selfBit = if (selfEntries.size >= 3 && otherEntries.size >= 2) {
                (0 until 32).filter { bit ->
                    selfEntries.all { ((it ushr bit) and 1L) == 1L } && otherEntries.none { ((it ushr bit) and 1L) == 1L }
                }.singleOrNull() ?: -1
            } else -1
            if (selfBit >= 0) {
                val byKey = HashMap<Int, MutableList<MoveEffect>>()
                for ((id, effect) in SELF_ANCHORS) {
                    val v = entry(id) ?: continue
                    byKey.getOrPut(addKey(v, selfBit)) { mutableListOf() } += effect
                }
                // A key whose anchors disagree on the self effect is dropped rather than guessed.
                for ((key, list) in byKey) if (list.distinct().size == 1) selfEffects[key] = list.first()
            }
        } else {
            selfBit = -1
        }

        // RECOIL: a 7-bit field that is 25 on move 36, 33 on move 38, 50 on move 457 and 0 on every plain move.
        val recoilBit = (0..bits - 7).filter { bit ->
            learnHas(n, 457)
                && learnField(records, stride, 36, bit, 7) == 25
                && learnField(records, stride, 38, bit, 7) == 33
                && learnField(records, stride, 457, bit, 7) == 50
                && PLAIN.filter { learnHas(n, it) }.all { learnField(records, stride, it, bit, 7) == 0 }
        }.singleOrNull() ?: -1

        return Learned(plainEffect, numbers, byId, faintBit, multiHitBit, strikeBit, critBit, alwaysCritBit, argOffset,
            addCountBit, addPtrOffset, selfBit, selfEffects, recoilBit)
    }

    private fun buildField(records: ByteArray, stride: Int, i: Int, bit: Int, w: Int) = bitField(records, i * stride, bit, w)
    private fun buildBit(records: ByteArray, stride: Int, i: Int, bit: Int): Boolean = buildField(records, stride, i, bit, 1) == 1

    /**
     * Entry 0 is always null.
     */
    fun build(records: ByteArray, stride: Int, n: Int, l: Learned, rom: (Long, Int) -> ByteArray?): Array<MoveEffect?> = Array(n) { i ->
        if (i == 0) null else {
            // The argument is unsigned, 0..255, and is 0 without a learned offset, which makes
            // FIXED_ARG and RECOIL_ARG yield no effect.
            val argByte = if (l.argOffset < 0) 0 else records[i * stride + l.argOffset].toInt() and 0xFF
            // The per-id label is tried first so a dissenter keeps its own anchor instead of its
            // effect's majority label.
            var e = (l.byId[i] ?: l.numbers[u16le(records, i * stride + EFFECT_OFF)])?.fx?.invoke(argByte)
            // faint-after-hit
            if (buildBit(records, stride, i, l.faintBit) && i != MIND_BLOWN) e = e.editEffect { copy(selfFaint = true) }
            // 2-5 hits
            if (buildBit(records, stride, i, l.multiHitBit)) e = e.editEffect { copy(hitsMin = 2, hitsMax = 5) }
            // fixed strike count, unless triple kick or multi-hit
            val strikes = buildField(records, stride, i, l.strikeBit, 4)
            // A fixed count applies only from 2 up, e.g. strikes = 2 gives exactly 2 hits; triple
            // kick and 2-5 hit moves keep their own counts.
            if (strikes >= 2 && !(e?.tripleKick == true || buildBit(records, stride, i, l.multiHitBit))) e = e.editEffect { copy(hitsMin = strikes, hitsMax = strikes) }
            // recoil percentage
            val recoilArg = buildField(records, stride, i, l.recoilBit, 7)
            // The percentage becomes a divisor: 25 gives 4, 33 gives 3, 50 gives 2; values above
            // 100 are ignored.
            if (recoilArg in 1..100) e = e.editEffect { copy(recoilDiv = (100 / recoilArg).coerceAtLeast(1)) }
            // raised crit stage
            if (buildField(records, stride, i, l.critBit, 2) > 0) e = e.editEffect { copy(highCrit = true) }
            if (buildBit(records, stride, i, l.alwaysCritBit)) e = e.editEffect { copy(highCrit = true, alwaysCrit = true) }
            // self effects of the additional-effect entries that carry the self bit
            val addCount = buildField(records, stride, i, l.addCountBit, 2)
            // A non-empty self-effect map implies the self bit and pointer offset were learned.
            if (addCount > 0 && l.selfEffects.isNotEmpty()) {
                val ptr = u32le(records, i * stride + l.addPtrOffset)
                // All entries are read in one block of addCount * 4 bytes; a failed read skips the
                // self effects for this move.
                rom(ptr, addCount * ADD_ENTRY)?.let { bs ->
                    repeat(addCount) { j ->
                        val v = u32le(bs, j * ADD_ENTRY)
                        if ((v ushr l.selfBit) and 1L != 0L) {
                            // Several self entries merge: the larger recharge and drop amount win
                            // and the drop lists are concatenated.
                            l.selfEffects[addKey(v, l.selfBit)]?.let { carrier ->
                                e = e.editEffect { copy(recharge = maxOf(recharge, carrier.recharge), selfDrops = selfDrops + carrier.selfDrops, selfDropBy = maxOf(selfDropBy, carrier.selfDropBy)) }
                            }
                        }
                    }
                }
            }
            e
        }
    }

    /**
     * A null effect is first replaced by a default MoveEffect, so any matching flag creates an
     * effect for an otherwise unlabeled move.
     */
    private inline fun MoveEffect?.editEffect(transform: MoveEffect.() -> MoveEffect): MoveEffect = (this ?: MoveEffect()).transform()

    /** `w` bits at bit offset [b] of the little-endian record at [at]; 0 when [b] is negative. */
    private fun bitField(r: ByteArray, at: Int, b: Int, w: Int): Int {
        // Unlearned fields are -1, so every flag and field of a layout that was not found reads as
        // 0 during the build.
        if (b < 0) return 0
        var v = 0
        // Bits are read least-significant first across bytes: bit x comes from byte x / 8,
        // position x % 8, e.g. b = 10, w = 4 reads bits 2..5 of the record's second byte.
        for (k in 0 until w) { val x = b + k; v = v or (((r[at + x / 8].toInt() ushr (x % 8)) and 1) shl k) }
        return v
    }

    /** Low 16 bits of an additional-effect entry with the self bit cleared. */
    private fun addKey(entry: Long, selfBit: Int): Int = (entry and 0xFFFFL and (1L shl selfBit).inv()).toInt()

}
