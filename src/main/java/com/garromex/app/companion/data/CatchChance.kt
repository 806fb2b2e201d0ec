/*
 * Locates a Gen-3 game's catch routine inside a ROM image and uses the addresses found there to
 * compute live per-ball capture chances. load runs find on a background thread and publishes the
 * resulting CatchSites in active. find starts from the ball-bonus bytes, follows a pool word that
 * points at them back to the enclosing function, fingerprints it with shape and confirms it
 * through live. read then samples core memory at those sites into a CatchRead. chance chains
 * multiplier, odds and probability, and forSnapshot applies this to each throwable ball and sorts
 * the results.
 */
package com.garromex.app.companion.data

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import okio.Path

/**
 * Gen-3 catch probability per ball, reading the game's own tables at the sites
 * located by scanning the loaded ROM.
 */
object CatchChance {
    /**
     * Volatile so UI threads see the value published by the background scan without taking the
     * lock. Writes happen only under lock.
     */
    @Volatile
    var active: CatchSites? = null
        private set
    /**
     * Bumped by every load and setActive. A scan publishes only if the value is still the one it
     * captured.
     */
    private var generation = 0
    private val lock = Any()

    fun load(rom: Path?) {
        val gen: Int
        synchronized(lock) {
            // active is cleared before the scan starts, so readers see null rather than sites from
            // the previous ROM while scanning.
            active = null; gen = ++generation
        }
        // With no ROM, active stays null and the generation bump still cancels any scan in flight.
        if (rom == null) return
        background("garromex-catch-chance") {
            // A thrown scan is logged and treated as "not found". Its null is still published if
            // no newer load happened.
            val sites = runCatching { find(LittleEndianBytes(readRomFile(rom))) }
                .onFailure { Logs.w("CatchChance: scan failed", it) }.getOrNull()
            // A newer load or setActive since this scan started wins.
            synchronized(lock) { if (generation == gen) active = sites }
        }
    }

    /**
     * Bumping the generation here stops an earlier background scan from overwriting sites set
     * directly.
     */
    fun setActive(sites: CatchSites?) = synchronized(lock) { generation++; active = sites }

    // ---- the scan ---------------------------------------------------------

    /** Finds the ball-bonus table, a pool word pointing at it, and the catch
     *  function that loads that word. */
    fun find(rom: LittleEndianReader): CatchSites? {
        // Checks every byte offset, not only aligned ones, for the first four BONUSES values. Each
        // hit is turned into the absolute ROM address used to search for pool words.
        for (pos in 0..rom.limit() - 4) {
            if (rom.get(pos).toInt() != CatchRules.BONUSES[0] || rom.get(pos + 1).toInt() != CatchRules.BONUSES[1] ||
                rom.get(pos + 2).toInt() != CatchRules.BONUSES[2] || rom.get(pos + 3).toInt() != CatchRules.BONUSES[3]
            ) continue
            val bonusesAddr = (ROM_BASE + pos).toInt()
            // Pool words are word-aligned, so only multiples of 4 are compared. A candidate that
            // fails start or sites moves on to the next pool word, and then to the next bonus
            // match.
            for (lit in 0..rom.limit() - 4 step 4) {
                if (rom.getInt(lit) != bonusesAddr) continue
                val start = start(rom, lit) ?: continue
                return sites(rom, start) ?: continue
            }
        }
        return null
    }

    /**
     * Walks back in halfword steps, up to 1024 bytes, from the pool word. It looks for a
     * pc-relative load of the same address whose destination-register field is 1 and which is
     * followed by four fixed halfwords. From there it searches up to 768 more bytes back for the
     * function prologue.
     */
    private fun start(rom: LittleEndianReader, lit: Int): Int? {
        val bonusesLit = rom.getInt(lit).toLong() and 0xFFFFFFFFL
        var j = lit - 2
        while (j > max(0, lit - 1024)) {
            if (literal(rom, j) == bonusesLit && half(rom, j).shr(8) and 0x7 == 1 &&
                half(rom, j + 2) == 0x8810 && half(rom, j + 4) == 0x3802 &&
                half(rom, j + 6) == 0x1840 && half(rom, j + 8) == 0x7804
            ) {
                // Nearest preceding `push {..., lr}` followed by `movs r4, #0`.
                var k = j
                while (k > max(0, j - 768)) {
                    if ((half(rom, k) == 0xB570 || half(rom, k) == 0xB5F0) &&
                        half(rom, k + 2) == 0x2400
                    ) return k
                    k -= 2
                }
                return null
            }
            j -= 2
        }
        return null
    }

    /**
     * Every check must pass, or the candidate is rejected. The length and CRC must match a known
     * engine, the function must be reachable from the command table, and each of the three
     * instruction patterns must appear within the function's length.
     */
    private fun sites(rom: LittleEndianReader, start: Int): CatchSites? {
        val (len, shape) = shape(rom, start) ?: return null
        val engine = CATCH_ENGINES.firstOrNull { it.length == len && it.shape == shape } ?: return null
        if (!live(rom, start)) return null
        val end = start + len
        // `ldrb r5, [r0, #8]`: the catch rate read from the base stats entry.
        val rateLoad = (start until end step 2).firstOrNull { half(rom, it) == 0x7A05 } ?: return null
        // The base stats pointer is taken from the nearest pc-relative load within 28 bytes before
        // the rate read, and only if it lies in the 32 MB ROM window.
        val baseStats = (rateLoad - 2 downTo rateLoad - 28 step 2)
            .firstNotNullOfOrNull { at -> literal(rom, at)?.takeIf { it in ROM_BASE until ROM_BASE + 0x2000000 } }
            ?: return null
        // `ldrb r0, [r0, #19]; adds r0, #10`: the turn counter in the battle results.
        val turns = (start until end step 2).firstOrNull { half(rom, it) == 0x7CC0 && half(rom, it + 2) == 0x300A }
            ?: return null
        // The results block must sit in internal work RAM (0x03000000 to 0x03008000).
        val battleResults = literal(rom, turns - 2)?.takeIf { it in 0x03000000L until 0x03008000L } ?: return null
        // `cmp r0, #5`: the Safari Ball case.
        val safari = (start until end step 2).firstOrNull { half(rom, it) == 0x2805 } ?: return null
        // The literal loaded two instructions after the compare is either a pointer's address or a
        // static base, depending on the pattern that follows.
        val safariLit = literal(rom, safari + 4) ?: return null
        // Either a pointer load plus a small offset, or a static base plus an offset literal.
        if (half(rom, safari + 6) == 0x6800 && (half(rom, safari + 8) and 0xFF00) == 0x3000 &&
            half(rom, safari + 10) == 0x7800
        ) {
            // Pointer form: the Safari value is read later by dereferencing the literal and adding
            // the low byte of the adds instruction at safari + 8.
            return CatchSites(
                engine.id, engine.refused, baseStats, battleResults, safariLit,
                half(rom, safari + 8) and 0xFF,
            )
        }
        // Static form: a second literal supplies the offset, and the address is fixed at scan time
        // as base + offset.
        val offset = literal(rom, safari + 6) ?: return null
        if (half(rom, safari + 8) != 0x1840) return null
        if (half(rom, safari + 10) != 0x7800) return null
        return CatchSites(
            engine.id, engine.refused, baseStats, battleResults,
            safariStatic = safariLit + offset,
        )
    }

    /** Length and CRC of the function at [start], with pool words, BL offsets and
     *  jump-table targets normalised so the CRC doesn't depend on where it sits. */
    fun shape(rom: LittleEndianReader, start: Int): Pair<Int, Long>? {
        // Pool words and jump-table entries are collected here so the CRC pass skips them and the
        // scan never decodes them as instructions.
        val skip = HashSet<Int>()
        // At most 1536 bytes are examined. If the end pattern is not found by then, shape returns
        // null.
        val scanEnd = min(start + 1536, rom.limit() - 4)
        var pos = start
        var table = -1
        var sawShakeConst = false
        var end = -1
        while (pos < scanEnd) {
            if (pos in skip) {
                pos += 2
                continue
            }
            val h = half(rom, pos)
            val op = h and 0xF800
            if (op == 0x4800) {
                // Thumb pc-relative addressing: word-aligned pc+4 plus imm8 × 4. For example, pos
                // 0x102 with h 0x4803 gives 0x104 + 12 = 0x110.
                val p = ((pos + 4) and 3.inv()) + ((h and 0xFF) shl 2)
                skip += p
                skip += p + 2
                if (p + 4 <= rom.limit() && rom.getInt(p) == 0xFFFF0) sawShakeConst = true
            }
            // The first half of a BL pair. Both halves are stepped over together so the second
            // half is never treated as its own instruction.
            if (op == 0xF000) {
                pos += 4
                continue
            }
            // `mov pc, r0`: the per-ball jump table, loaded by a nearby literal.
            if (h == 0x4687 && table < 0) {
                for (q in pos - 2 downTo pos - 10 step 2) {
                    val v = literal(rom, q) ?: continue
                    // The target must lie after the jump itself and inside ROM. The first literal
                    // within 10 bytes back that qualifies is taken as the table.
                    if (v > pos + ROM_BASE && v < ROM_BASE + 0x2000000) {
                        table = (v - ROM_BASE).toInt()
                        break
                    }
                }
                if (table >= 0) {
                    // Seven 4-byte table entries are excluded from the instruction words and added
                    // back below as offsets relative to the function.
                    for (e in 0 until 7) {
                        skip += e * 4 + table
                        skip += e * 4 + table + 2
                    }
                }
            }
            // `pop {r0}; bx r0` after the shake constant ends the function.
            if (sawShakeConst && h == 0x4700 && half(rom, pos - 2) == 0xBC01) {
                end = pos + 2
                break
            }
            pos += 2
        }
        if (end < 0) return null
        val words = ArrayList<Long>()
        var q = start
        while (q < end) {
            if (q !in skip) {
                val h = half(rom, q)
                // BL pairs are replaced by a fixed pair so call targets do not change the CRC.
                if ((h and 0xF800) == 0xF000) {
                    words += 0xF000L
                    words += 0xF800L
                    q += 4
                    continue
                }
                words += h.toLong()
            }
            q += 2
        }
        if (table >= 0) {
            for (e in 0 until 7) {
                val at = e * 4 + table
                if (at + 4 > rom.limit()) return null
                // Each entry becomes its distance from the function start, masked to 32 bits, so
                // the fingerprint is the same wherever the function sits.
                words += ((rom.getInt(at).toLong() and 0xFFFFFFFFL) - (start + ROM_BASE)) and 0xFFFFFFFFL
            }
        }
        // Each word is written as four little-endian bytes before the CRC32, so the stored engine
        // CRCs depend on this exact layout.
        val bytes = ByteArray(words.size * 4)
        words.forEachIndexed { index, word ->
            for (b in 0 until 4) bytes[index * 4 + b] = (word shr (b * 8)).toByte()
        }
        return (end - start) to crc32(bytes)
    }

    /** Whether the battle script command table's HANDLEBALLTHROW entry points at
     *  [start] (thumb bit set) and some word references that table. */
    private fun live(rom: LittleEndianReader, start: Int): Boolean {
        // The Int conversion is lossless because ROM addresses stay below 0x80000000.
        val addr = (start + ROM_BASE + 1).toInt() // thumb interworking bit
        val end = rom.limit()
        val entry = SCRIPT_CMD_HANDLEBALLTHROW * 4
        // For each aligned word equal to the routine's address, p - entry is the candidate start
        // of the table. The routine counts as live only if some aligned word elsewhere points at
        // that table start. For example, a hit at p 0x1000 gives table 0x08000C44.
        for (p in entry..end - 4 step 4) {
            if (rom.getInt(p) != addr) continue
            val table = (p + ROM_BASE - entry).toInt()
            for (q in 0..end - 4 step 4) if (rom.getInt(q) == table) return true
        }
        return false
    }

    private fun half(rom: LittleEndianReader, at: Int): Int = rom.getShort(at).toInt() and 0xFFFF

    /** The pool word a pc-relative LDR at [at] loads, or null if it isn't one. */
    private fun literal(rom: LittleEndianReader, at: Int): Long? {
        if ((half(rom, at) and 0xF800) != 0x4800) return null
        val p = (((at + 4) and 3.inv()) + ((half(rom, at) and 0xFF) shl 2))
        if (p + 4 > rom.limit()) return null
        return rom.getInt(p).toLong() and 0xFFFFFFFFL
    }

    // ---- the live readout -------------------------------------------------

    fun read(reader: MemoryReader, sites: CatchSites, battleTypeFlags: Int, foe: BattleMon): CatchRead? {
        // Species 0 or less means no valid foe, so nothing is read.
        if (foe.species <= 0) return null
        // Base stats entries are 28 bytes apart, and the catch rate is the byte at offset 8.
        val rate = reader.readCoreMemory(sites.baseStats + foe.species.toLong() * 28 + 8, 1)
        val turns = reader.readCoreMemory(sites.battleResults + 19, 1)[0].toInt() and 0xFF
        // Battle-type flag 0x80 takes the Safari path. Otherwise safariFactor is -1, and chance
        // later rejects ball 5.
        val safariFactor = if (battleTypeFlags and 0x80 != 0) {
            if (sites.safariStatic != 0L) {
                reader.readCoreMemory(sites.safariStatic, 1)[0].toInt() and 0xFF
            } else {
                val p = reader.readCoreMemory(sites.safariPtr, 4)
                // Assembles a little-endian 32-bit pointer from the four bytes.
                val ptr = (p[0].toLong() and 0xFFL) or ((p[1].toLong() and 0xFFL) shl 8) or
                    ((p[2].toLong() and 0xFFL) shl 16) or ((p[3].toLong() and 0xFFL) shl 24)
                // Only follow a pointer into EWRAM.
                if (ptr in 0x02000000L until 0x02040000L) {
                    reader.readCoreMemory(ptr + sites.safariOff, 1)[0].toInt() and 0xFF
                } else -1
            }
        } else -1
        // Rate and turn bytes are masked to 0..255. safariFactor is -1 when the pointer check
        // fails.
        return CatchRead(
            battleTypeFlags, sites.refused, foe.species, foe.level, foe.hp, foe.maxHp,
            foe.status1.toInt(), foe.type1, foe.type2, rate[0].toInt() and 0xFF, turns, safariFactor,
        )
    }

    /** Two bits per stat from the base stats entry's EV yield word. */
    fun evYield(reader: MemoryReader, sites: CatchSites, species: Int): IntArray? {
        if (species <= 0) return null
        // Little-endian 16-bit word at offset 10. For example, bits 0x0009 gives [1, 2, 0, 0, 0,
        // 0].
        val b = reader.readCoreMemory(sites.baseStats + species.toLong() * 28 + 10, 2)
        val bits = (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8)
        return IntArray(6) { (bits shr (it * 2)) and 3 }
    }

    /** Ball multiplier in tenths, or null when it can't be known. */
    fun multiplier(ball: Int, read: CatchRead, caught: Boolean?, mapType: Int): Int? = when (ball) {
        // Balls 2 to 5 take BONUSES[0] to BONUSES[3] directly. Values are in tenths, so 15 means
        // ×1.5.
        2, 3, 4, 5 -> CatchRules.BONUSES[ball - 2]
        6 -> if (read.type1 == 11 || read.type2 == 11 || read.type1 == 6 || read.type2 == 6) 30 else 10
        7 -> when {
            // A negative map type means it is unknown, so no multiplier can be given.
            mapType < 0 -> null
            mapType == 5 -> 35
            else -> 10
        }
        // Level 25 gives 15, and level 35 gives 5, which is raised to 10.
        8 -> if (read.level < 40) max((40 - read.level) and 0xFF, 10) else 10
        // A null caught flag, meaning no Pokédex, leaves this ball without a chance.
        9 -> caught?.let { if (it) 30 else 10 }
        // The byte wraps like the game's adds. Turn 0 gives 10, and turn 30 or more is capped at
        // 40.
        10 -> ((read.turnCounter + 10) and 0xFF).coerceAtMost(40)
        11, 12 -> 10
        else -> null
    }

    /**
     * Integer arithmetic in the game's order, truncating at each step. For example, rate 45 with
     * ×1.5 gives 67. At 50 of 100 HP: 67 × (300 − 100) / 300 = 44. Asleep, this doubles to 88;
     * paralysed, it becomes 44 × 15 / 10 = 66.
     */
    fun odds(catchRate: Int, multiplier: Int, hp: Int, maxHp: Int, status1: Int): Long {
        if (maxHp <= 0) return 0L
        val rate = catchRate.toLong() * multiplier / 10
        val maxHp3 = maxHp * 3L
        var odds = (rate * (maxHp3 - hp * 2L) / maxHp3) and 0xFFFFFFFFL
        // Sleep or freeze doubles; poison, burn or paralysis is x1.5.
        if (status1 and 0x27 != 0) odds = (odds * 2) and 0xFFFFFFFFL
        // The x1.5 step applies to the already-doubled value only if both masks hit.
        return if (status1 and 0xD8 != 0) ((odds * 15) and 0xFFFFFFFFL) / 10 else odds
    }

    /** Chance that all four shake checks pass. */
    fun probability(odds: Long): Double {
        // Odds above 254 always catch, and zero or negative odds never do.
        if (odds > 254L) return 1.0
        if (odds <= 0L) return 0.0
        // With odds 44, shakeOdds gives 43690, so each shake has about a 0.667 chance. Four shakes
        // give about 0.198.
        val shake = min(shakeOdds(odds), 65536L) / 65536.0
        var p = 1.0
        repeat(4) { p *= shake }
        return p
    }

    /**
     * With odds 44: 16711680 / 44 = 379810, then isqrt gives 616, then isqrt gives 24, and 1048560
     * / 24 = 43690.
     */
    fun shakeOdds(odds: Long): Long = 1048560 / isqrt(isqrt(16711680 / odds))

    private fun isqrt(v: Long): Long {
        // The floating-point root is only a first guess. The two loops correct it to the exact
        // floor square root.
        var r = sqrt(v.toDouble()).toLong()
        while (r * r > v) r--
        while ((r + 1) * (r + 1) <= v) r++
        return r and 0xFFFF
    }

    fun chance(ball: Int, read: CatchRead, caught: Boolean?, mapType: Int): Double? {
        // Ball 1 is always reported as a certain catch.
        if (ball == 1) return 1.0
        val mult = multiplier(ball, read, caught, mapType) ?: return null
        // For ball 5 the Safari factor replaces the catch rate. For example, factor 10 gives 10 ×
        // 1275 / 100 = 127.
        val rate = if (ball == 5) {
            if (read.safariFactor < 0) return null
            (read.safariFactor * 1275 / 100) and 0xFF
        } else {
            read.catchRate
        }
        return probability(odds(rate, mult, read.hp, read.maxHp, read.status1))
    }

    fun forSnapshot(snap: SnapshotView): List<BallChance> {
        val read = snap.catchRead ?: return emptyList()
        // Nothing is shown when the battle type overlaps the engine's refused mask, or when a ball
        // can't be thrown.
        if ((read.battleTypeFlags and read.refused) != 0 || !BattleBall.canThrow(snap)) return emptyList()
        val foe = snap.battleOpponent.singleOrNull() ?: return emptyList()
        // A species mismatch means the CatchRead is stale for the current opponent.
        if (foe.species != read.species) return emptyList()
        val pokedex = snap.pokedex
        val caught = pokedex?.let { it.caught.contains(PokedexSource.nationalOf(it.tables, read.species)) }
        // In a Safari battle only ball 5 is offered, with no inventory item and no quantity.
        val balls: List<Triple<Int, ItemView?, Int?>> = if ((read.battleTypeFlags and 0x80) != 0) {
            listOf(Triple(5, null, null))
        } else {
            // One entry per item id, even if the bag holds several stacks of it.
            BattleBall.balls(snap.items).distinctBy { it.itemId }.map { Triple(it.itemId, it, it.quantity) }
        }
        // Balls whose chance is unknown are dropped, and the rest are sorted from most to least
        // likely.
        return balls.mapNotNull { (ball, item, quantity) ->
            chance(ball, read, caught, snap.mapType)?.let { p ->
                BallChance(
                    ball,
                    item?.name ?: itemName(ball),
                    item?.iconAsset ?: spriteAsset("items", ball),
                    p,
                    quantity,
                )
            }
        }.sortedByDescending { it.chance }
    }

    /**
     * Exact certainty and impossibility are shown as 100% and 0%. Otherwise values are rounded
     * half-up, so 0.1975 shows as "20%".
     */
    fun percent(chance: Double): String = when {
        chance >= 1.0 -> "100%"; chance <= 0.0 -> "0%"
        chance < 0.01 -> "<1%"; chance > 0.99 -> ">99%"
        else -> "${(chance * 100).roundToIntHalfUp()}%"
    }

    private fun Double.roundToIntHalfUp(): Int = floor(this + 0.5).toInt()

    private const val ROM_BASE = 0x08000000L
    private const val SCRIPT_CMD_HANDLEBALLTHROW = 0xEF
}
