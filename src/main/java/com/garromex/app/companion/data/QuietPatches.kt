package com.garromex.app.companion.data

import com.garromex.app.companion.data.InstantText.Patch
import com.garromex.app.companion.data.InstantText.Write
import okio.FileSystem
import okio.Path

/**
 * Finds two optional ROM patches by the shape of their Thumb code:
 *
 * - beep: a `movs r0,#id` with an id from [LOW_HEALTH_SE] followed by a
 *   `bl`; the `bl` is replaced by two NOPs.
 * - poison: a `bl` followed by the [poisonSwitch] compare chain; the `bl`
 *   is replaced by `movs r0,#0` and a NOP.
 *
 * A layout that doesn't match finds nothing.
 */
object QuietPatches {
    /**
     * Write addresses are file offsets plus this base. For example, offset 0x1234 is written at
     * 0x08001234.
     */
    private const val ROM_BASE = 0x08000000L

    /** Two Thumb NOPs (`mov r8,r8`) written over a `bl`. */
    private val NOP2 = byteArrayOf(0xC0.toByte(), 0x46, 0xC0.toByte(), 0x46)

    /** `movs r0,#0` + NOP written over a `bl`. */
    private val NO_POISON = byteArrayOf(0x00, 0x20, 0xC0.toByte(), 0x46)

    /** Sound effect ids loaded into r0 right before the call to silence. */
    private val LOW_HEALTH_SE = intArrayOf(83, 90)

    /** Found patches; null where that patch wasn't found. */
    class Found(val beep: InstantText.Patch?, val poison: InstantText.Patch?)

    private val lock = Any()
    private val cache = HashMap<String, Found?>()

    /** Cached per ROM file key; a ROM that can't be read caches null. */
    fun find(rom: Path): Found? {
        // The lookup and the read happen outside the lock. Two threads may both read the same ROM,
        // and the last one to store its result wins.
        val key = fileKey(rom)
        synchronized(lock) {
            // This uses containsKey, not a null check, because a null result is itself cached and
            // is not retried.
            if (key in cache) return cache[key]
        }
        // Any read or parse failure becomes null, and that null is cached like a miss.
        val found = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { find(FileLittleEndian(it)) }
        }.getOrNull()
        synchronized(lock) { cache[key] = found }
        return found
    }

    fun find(rom: LittleEndianReader): Found? {
        val beep = beep(rom)
        val poison = poison(rom)
        if (beep == null && poison == null) return null
        return Found(beep = beep, poison = poison)
    }

    /**
     * Checks the given offsets against the same shapes as [beep]/[poison];
     * a null offset searches the whole ROM instead. Returns null when
     * neither patch matches.
     */
    fun findAt(rom: LittleEndianReader, beepAt: Int?, poisonAt: Int?): Found? {
        fun cachedBeep(): Patch? {
            val at = beepAt ?: return beep(rom)
            // The offset must be even. It needs 6 bytes: the movs halfword plus the 4-byte bl.
            if (at < 0 || at % 2 != 0 || at + 6 > rom.limit()) return null
            LOW_HEALTH_SE.firstOrNull { half(rom, at) == (0x2000 or it) } ?: return null
            blTarget(rom, at + 2) ?: return null
            return Patch(
                listOf(
                    Write(
                        addr = ROM_BASE + at + 2,
                        expect = byteArrayOf(
                            rom[at + 2], rom[at + 3], rom[at + 4], rom[at + 5],
                        ),
                        value = NOP2,
                    ),
                ),
            )
        }

        fun cachedPoison(): Patch? {
            val at = poisonAt ?: return poison(rom)
            // This needs 14 bytes: the 4-byte bl plus the five halfwords of the compare chain.
            if (at < 0 || at % 2 != 0 || at + 14 > rom.limit()) return null
            if (blTarget(rom, at) == null || !poisonSwitch(rom, at)) return null
            return Patch(
                listOf(
                    Write(
                        addr = ROM_BASE + at,
                        expect = byteArrayOf(
                            rom[at], rom[at + 1], rom[at + 2], rom[at + 3],
                        ),
                        value = NO_POISON,
                    ),
                ),
            )
        }
        val beep = cachedBeep()
        val poison = cachedPoison()
        if (beep == null && poison == null) return null
        return Found(beep = beep, poison = poison)
    }

    /**
     * Every `movs r0,#id` directly followed by a `bl`, grouped by the `bl`
     * target. The site whose target no other site shares is patched.
     */
    private fun beep(rom: LittleEndianReader): Patch? {
        for (id in LOW_HEALTH_SE) {
            val branches = buildList {
                // Stopping 6 bytes before the limit keeps the bl read at at+2..at+5 in bounds.
                for (at in 0 until rom.limit() - 6 step 2) {
                    if (half(rom, at) != (0x2000 or id)) continue
                    val target = blTarget(rom, at + 2) ?: continue
                    add(at + 2 to target)
                }
            }
            // Require a target shared by at least four sites and exactly
            // one site with a target of its own.
            val cluster = branches.groupBy { it.second }.values
            val lead = cluster.maxOfOrNull { it.size } ?: 0
            val unique = cluster.filter { it.size == 1 }
            // Without a clear cluster and a single outlier, this id is skipped and the next id is
            // tried.
            if (lead < 4 || unique.size != 1) continue
            val at = unique[0][0].first
            return Patch(
                listOf(
                    Write(
                        addr = ROM_BASE + at,
                        expect = byteArrayOf(rom[at], rom[at + 1], rom[at + 2], rom[at + 3]),
                        value = NOP2,
                    ),
                ),
            )
        }
        return null
    }

    /**
     * Older layout: `ldrb r0,[r0,#23]; cmp r0,#9; beq`, then within the next
     * instructions a `bl` followed by the [poisonSwitch] chain. More than one
     * site finds nothing; no site falls back to [poisonNewer].
     */
    private fun poison(rom: LittleEndianReader): Patch? {
        var found = -1
        // The margin of 80 bytes covers the inner scan up to u+62, plus the 14 bytes that the
        // compare chain reads.
        for (u in 0 until rom.limit() - 80 step 2) {
            if (half(rom, u) != 0x7DC0) continue
            if (half(rom, u + 2) != 0x2809) continue
            if (half(rom, u + 4) and 0xFF00 != 0xD000) continue // beq
            for (at in u + 6 until u + 64 step 2) {
                val tail = blTarget(rom, at) != null &&
                    poisonSwitch(rom, at)
                if (!tail) continue
                // Any second match returns null, even one reached from a different head.
                if (found >= 0) return null // ambiguous
                found = at
                break
            }
        }
        if (found < 0) return poisonNewer(rom)
        return Patch(
            listOf(
                Write(
                    addr = ROM_BASE + found,
                    expect = byteArrayOf(rom[found], rom[found + 1], rom[found + 2], rom[found + 3]),
                    value = NO_POISON,
                ),
            ),
        )
    }

    /**
     * Newer layout: the same `ldrb`/`cmp rN,#9`/`beq` head on any low
     * register; after a following `movs rX,#3`, the first branch whose
     * target is a `bl` followed by `cmp r0,#2; b<cond>`. That `bl` is
     * patched; differing sites find nothing.
     */
    private fun poisonNewer(rom: LittleEndianReader): Patch? {
        var found = -1
        for (u in 0 until rom.limit() - 64 step 2) {
            val op = half(rom, u)
            val rN = op and 7
            // This matches ldrb rN,[rN,#23], where source and destination are the same low
            // register; the mask keeps the opcode and the offset.
            if (op and 0xFFC0 != 0x7DC0 || (op shr 3) and 7 != rN) continue
            if (half(rom, u + 2) != (0x2809 or (rN shl 8))) continue // cmp rN,#9
            if (half(rom, u + 4) and 0xFF00 != 0xD000) continue // beq
            var afterMov = false
            for (at in u + 6 until u + 48 step 2) {
                val ins = half(rom, at)
                // The mask ignores bits 8-10, so any destination register matches.
                if (ins and 0xF8FF == 0x2003) afterMov = true // movs rX,#3
                if (!afterMov) continue
                val disp = when {
                    // This sign-extends the 11-bit offset; 0x7FF becomes -1.
                    ins and 0xF800 == 0xE000 -> ((ins and 0x7FF) xor 0x400) - 0x400 // b
                    // Conditions 0xE and 0xF are excluded, so only real conditional branches
                    // count.
                    ins and 0xF000 == 0xD000 && ins and 0xF00 < 0xE00 -> ((ins and 0xFF) xor 0x80) - 0x80 // b<cond>
                    else -> continue
                }
                // The Thumb PC reads as the instruction address plus 4, and disp counts halfwords.
                // At 0x100 with disp -2, the branch targets 0x100.
                val strike = at + 4 + disp * 2
                // The target needs 8 bytes: the bl, then cmp and b<cond>.
                if (strike !in 0..rom.limit() - 8) continue
                blTarget(rom, strike) ?: continue
                if (half(rom, strike + 4) != 0x2802) continue
                if (half(rom, strike + 6) and 0xF000 != 0xD000) continue
                // Several heads that lead to the same strike still count as one site.
                if (found >= 0 && found != strike) return null
                found = strike
                break
            }
        }
        if (found < 0) return null
        return Patch(
            listOf(
                Write(
                    addr = ROM_BASE + found,
                    expect = byteArrayOf(rom[found], rom[found + 1], rom[found + 2], rom[found + 3]),
                    value = NO_POISON,
                ),
            ),
        )
    }

    /** After the `bl` at [at]: `cmp r0,#1; beq; cmp r0,#1; ble; cmp r0,#2`. */
    private fun poisonSwitch(rom: LittleEndianReader, at: Int): Boolean =
        half(rom, at + 4) == 0x2801 &&
            half(rom, at + 6) and 0xFF00 == 0xD000 &&
            half(rom, at + 8) == 0x2801 &&
            half(rom, at + 10) and 0xFF00 == 0xDD00 &&
            half(rom, at + 12) == 0x2802

    /**
     * Returns the halfword as an unsigned value, 0..0xFFFF.
     */
    private fun half(rom: LittleEndianReader, at: Int): Int = rom.getShort(at).toInt() and 0xFFFF

    /** Target offset of a Thumb `bl` pair at [at], or null if there is none. */
    private fun blTarget(rom: LittleEndianReader, at: Int): Int? {
        val hi = half(rom, at)
        val lo = half(rom, at + 2)
        // The first half must lie in F000..F7FF and the second in F800..FFFF.
        if (hi and 0xF800 != 0xF000 || lo and 0xF800 != 0xF800) return null
        val offset = hi and 0x7FF
        // This is a signed 22-bit halfword offset taken from PC+4. For example, hi=0xF000 and
        // lo=0xF801 at 0x100 give 0x106.
        return at + 4 + ((if (hi and 0x400 != 0) offset - 0x800 else offset) shl 12) + ((lo and 0x7FF) shl 1)
    }
}
