/*
 * Scans a GBA ROM image for Thumb code patterns around the routine at `completeWhenChose` to find
 * the bag opener, the palette fade struct, the chosen item id variable and the routine that starts
 * a palette fade. An agbcc instruction layout is tried first and a gcc layout second. The
 * path-based `find` keeps each result, including null, per ROM key and address, behind a lock.
 * Small decoders read halfwords, pc-relative literals and `bl` targets. Separate list helpers
 * choose a ball from pocket 1, detect which one was thrown and check whether a caught mon has
 * room.
 */
package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Locates the battle bag routines needed to throw a ball, by code signature around
 * `completeWhenChose`, and picks which ball to throw from the bag.
 * Results are cached per ROM file and `completeWhenChose` address.
 */
object BattleBall {
    /**
     * A box counts as having space if it holds fewer entries than this, or if any slot is null.
     */
    private const val BOX_SLOTS = 30
    /**
     * Maps ROM offsets to bus addresses; for example, 0x08001234 is offset 0x1234.
     */
    private const val ROM_BASE = 0x08000000L

    // Distances from completeWhenChose back to the candidate start of the bag opener.
    private val OPEN_BAG_BEFORE = listOf(0x3C, 0x38)

    /**
     * Null results are stored too, so `containsKey` tells a failed search apart from one never
     * run.
     */
    private val cache = HashMap<String, Fns?>()
    private val lock = Any()

    fun find(rom: Path, completeWhenChose: Long, controllerFuncs: Long): Fns? {
        if (completeWhenChose == 0L || controllerFuncs == 0L) return null
        val key = "${fileKey(rom)}:${completeWhenChose.toString(16)}"
        // Lookup and store are separate locked sections, so two threads can scan the same key at
        // once; the later store overwrites the earlier one.
        synchronized(lock) { if (cache.containsKey(key)) return cache[key] }
        // Any exception while opening or reading becomes null, and that null is cached.
        val found = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { find(FileLittleEndian(it), completeWhenChose, controllerFuncs) }
        }.getOrNull()
        synchronized(lock) { cache[key] = found }
        return found
    }

    fun find(rom: LittleEndianReader, completeWhenChose: Long, controllerFuncs: Long): Fns? {
        // Clearing bit 0 drops the Thumb bit; for example, 0x08012345 becomes offset 0x12344.
        val c = ((completeWhenChose and 0xFFFFFFFEL) - ROM_BASE).toInt()
        // The agbcc checks read up to c+0x1A, plus a literal loaded from c+0x18, so at least 0x40
        // bytes must follow c.
        if (c < 0 || c + 0x40 > rom.limit()) return null
        val ctl = controllerFuncs and 0xFFFFFFFFL
        return findAgbcc(rom, c, ctl) ?: findGcc(rom, c, ctl)
    }

    private fun findAgbcc(rom: LittleEndianReader, c: Int, ctl: Long): Fns? {
        // The farthest opener candidate is c-0x3C, so a smaller c would give a negative offset.
        if (c < 0x3C) return null
        if (half(rom, c) != 0xB500 || half(rom, c + 0x1A) != 0x8801) return null  // push {lr} / ldrh r1,[r0]
        // The fade struct and item id come from literals loaded at fixed offsets, and both must
        // lie in EWRAM.
        val fade = literal(rom, c + 0x0C) ?: return null
        val itemId = literal(rom, c + 0x18) ?: return null
        if (!ewram(fade) || !ewram(itemId)) return null
        // The bag opener loads the fade struct, the controller table and a pointer back to completeWhenChose.
        val openBag = OPEN_BAG_BEFORE.map { c - it }.firstOrNull { p ->
            half(rom, p) == 0xB500 &&
                literal(rom, p + 2) == fade &&
                literal(rom, p + 14) == ctl &&
                literal(rom, p + 24) == c + ROM_BASE + 1
        } ?: return null

        // Exactly one literal pool word may point at the bag opener (thumb address).
        val thumbPtr = (openBag + ROM_BASE + 1).toInt()
        // Scans every aligned word in the ROM; a second match aborts, because the caller would be
        // ambiguous.
        var ref = -1
        var at = 0
        while (at + 4 <= rom.limit()) {
            if (rom.getInt(at) == thumbPtr) {
                if (ref >= 0) return null
                ref = at
            }
            at += 4
        }
        if (ref < 0) return null

        // Walks back at most 96 bytes from the pool word to the push that opens the function
        // owning that pool.
        val push = (ref - 2 downTo maxOf(0, ref - 96) step 2)
            .firstOrNull { half(rom, it) == 0xB530 } ?: return null  // push {r4,r5,lr}
        if (half(rom, push + 4) != 0x2001) return null   // movs r0,#1
        if (half(rom, push + 14) != 0x2310) return null  // movs r3,#0x10
        // The `bl` at push+16 is taken as the palette fade starter; its offset is stored as a bus
        // address.
        val begin = blTarget(rom, push + 16) ?: return null
        return Fns(ctl, openBag + ROM_BASE, c + ROM_BASE, itemId, fade, begin + ROM_BASE)
    }

    private fun findGcc(rom: LittleEndianReader, c: Int, ctl: Long): Fns? {
        // The scan stops after 72 bytes or at the first literal pool the code references,
        // whichever comes first.
        val end = fnEnd(rom, c, 72)
        var activeOff = 7
        var fade: Long? = null
        var itemId: Long? = null
        // For each `ldr` of an EWRAM literal, the following instructions show whether it is the
        // fade struct or the item id.
        for (at in c until end step 2) {
            val op = half(rom, at)
            val lit = literal(rom, at)
            if (lit == null || !ewram(lit)) continue
            // Destination register of a Thumb `ldr rd,[pc,#imm]`, held in bits 8-10.
            val reg = op shr 8 and 7
            // Follow the loaded register a few instructions to see how it is dereferenced.
            var next = at + 2
            while (next < minOf(end, at + 14)) {
                val ni = half(rom, next)
                // For example, 0x79C0 is `ldrb r0,[r0,#7]`: (0x79C0 shr 6) and 0x1F gives 7, which
                // becomes `activeOff`.
                if (fade == null && (ni and 0xF800) == 0x7800 && (ni shr 3 and 7) == reg) {  // ldrb rd,[reg,#imm]
                    val off = ni shr 6 and 0x1F
                    if (off in 4..20) {
                        activeOff = off
                        fade = lit
                        break
                    }
                }
                // Mask 0xFFC0 requires a zero immediate, and the fade literal is excluded, so the
                // same word cannot serve as both.
                if (itemId == null && (fade == null || lit != fade) &&
                    (ni and 0xFFC0) == 0x8800 && (ni shr 3 and 7) == reg) {  // ldrh rd,[reg]
                    itemId = lit
                    break
                }
                // Once the register is overwritten, later dereferences no longer refer to this
                // literal.
                if (writesLowReg(ni, reg)) break
                // A `bl` prefix is the first half of a 4-byte pair, so both halves are skipped.
                next += if ((ni and 0xF800) == 0xF000) 4 else 2
            }
        }
        val fadeAddr = fade ?: return null
        val itemIdAddr = itemId ?: return null
        val completeAddr = c + ROM_BASE

        // The function calling completeWhenChose is located by a unique pool word holding its
        // Thumb pointer, with the fade and ctl words within 32 bytes.
        val pool = findWordNearThenAll(rom, c, (c + ROM_BASE + 1).toInt()) {
            poolContains(rom, it, fadeAddr.toInt(), 32) && poolContains(rom, it, ctl.toInt(), 32)
        }.singleOrNull() ?: return null
        // The opener is expected to load the fade struct within the 72 bytes before that pool.
        val load = (maxOf(0, pool - 72)..(pool - 4) step 2)
            .firstOrNull { literal(rom, it) == fadeAddr } ?: return null

        // Opener starts tried are the `ldr` itself and up to four halfwords before it, each paired
        // with its Thumb pointer.
        val candidates = (load downTo maxOf(0, load - 8) step 2).map { it to (it + ROM_BASE + 1).toInt() }
        var ref = -1
        var openBag = -1
        // Exactly one candidate may have exactly one referencing pool word near ctl; a second
        // qualifying candidate aborts.
        for ((start, ptr) in candidates) {
            val refs = findWordNearThenAll(rom, c, ptr) { poolContains(rom, it, ctl.toInt(), 32) }
            if (refs.size == 1) {
                if (openBag >= 0) return null
                ref = refs[0]
                openBag = start
            }
        }
        if (openBag < 0 || ref < 0) return null

        val ptrLoad = (ref - 2 downTo maxOf(0, ref - 96) step 2)
            .firstOrNull { literal(rom, it) == openBag + ROM_BASE + 1 } ?: return null
        // The first `bl` within 56 bytes before that load whose target is in range and loads the
        // fade address within 64 bytes.
        val begin = (maxOf(0, ptrLoad - 56)..(ptrLoad - 4) step 2).firstNotNullOfOrNull { at ->
            blTarget(rom, at)?.takeIf { it >= 0 && it < rom.limit() - 32 && loadsWord(rom, it, fadeAddr, 64) }
        } ?: return null
        return Fns(ctl, openBag + ROM_BASE, completeAddr, itemIdAddr, fadeAddr, begin + ROM_BASE, activeOff)
    }

    // Whether the thumb instruction `ni` may overwrite low register `reg`.
    private fun writesLowReg(ni: Int, reg: Int): Boolean = when {
        // Shift and add/sub formats write rd in bits 0-2.
        ni < 0x2000 -> (ni and 7) == reg
        // Immediate mov, add and sub write bits 8-10; `cmp` (0x28xx) writes nothing.
        ni < 0x4000 -> (ni and 0xF800) != 0x2800 && (ni shr 8 and 7) == reg
        // ALU ops write rd, except `tst`, `cmp` and `cmn`.
        ni < 0x4400 -> (ni and 0x3C0) !in setOf(0x200, 0x280, 0x2C0) && (ni and 7) == reg
        // Hi-register `add` and `mov` write a low rd only when H1 is clear.
        ni < 0x4800 -> (ni and 0x300) in setOf(0, 0x200) && (ni and 0x80) == 0 && (ni and 7) == reg
        ni < 0x5000 -> (ni shr 8 and 7) == reg
        ni < 0x6000 -> ((ni and 0x800) != 0 || (ni and 0x600) == 0x600) && (ni and 7) == reg
        // Immediate-offset forms write a register only for loads (bit 11 set).
        ni < 0x9000 -> (ni and 0x800) != 0 && (ni and 7) == reg
        ni < 0xA000 -> (ni and 0x800) != 0 && (ni shr 8 and 7) == reg
        ni < 0xB000 -> (ni shr 8 and 7) == reg
        (ni and 0xFE00) == 0xBC00 -> (ni and (1 shl reg)) != 0
        (ni and 0xFC00) == 0xB200 || (ni and 0xFC00) == 0xBA00 -> (ni and 7) == reg
        (ni and 0xF800) == 0xC800 -> (ni shr 8 and 7) == reg || (ni and (1 shl reg)) != 0
        else -> (ni and 0xF800) == 0xF000 && reg <= 3
    }

    // End of the function at `start`, bounded by `maxLen` and by the first literal pool it references.
    private fun fnEnd(rom: LittleEndianReader, start: Int, maxLen: Int): Int {
        var end = minOf(rom.limit() - 2, start + maxLen)
        var at = start
        while (at < end) {
            val op = half(rom, at)
            if ((op and 0xF800) == 0x4800) {
                // Pool address as Thumb `ldr` computes it; for example, at=0x102 with op 0x4801
                // gives 0x104+4=0x108.
                val pool = ((at + 4) and 3.inv()) + ((op and 0xFF) shl 2)
                // Code never runs past a pool it loads from, so the end shrinks to the earliest
                // such pool.
                if (pool in (at + 2) until end) end = pool
            }
            at += 2
        }
        return end
    }

    private fun poolContains(rom: LittleEndianReader, center: Int, word: Int, radius: Int): Boolean {
        var at = maxOf(0, (center - radius) and 3.inv())
        val last = minOf(rom.limit() - 4, center + radius)
        while (at <= last) {
            if (rom.getInt(at) == word) return true
            at += 4
        }
        return false
    }

    // Word-aligned matches near `anchor` first; the whole ROM only when none are near.
    private fun findWordNearThenAll(
        rom: LittleEndianReader,
        anchor: Int,
        word: Int,
        pred: (Int) -> Boolean,
    ): List<Int> {
        val near = ArrayList<Int>()
        // Searches ±0x8000 bytes first, because nearby matches are cheaper to find and more
        // likely.
        var at = maxOf(0, (anchor - 0x8000) and 3.inv())
        val last = minOf(rom.limit() - 4, anchor + 0x8000)
        while (at <= last) {
            if (rom.getInt(at) == word && pred(at)) near.add(at)
            at += 4
        }
        if (near.isNotEmpty()) return near
        val all = ArrayList<Int>()
        at = 0
        while (at + 4 <= rom.limit()) {
            if (rom.getInt(at) == word && pred(at)) all.add(at)
            at += 4
        }
        return all
    }

    private fun loadsWord(rom: LittleEndianReader, start: Int, want: Long, maxLen: Int): Boolean {
        val end = fnEnd(rom, start, maxLen)
        return (start until end step 2).any { literal(rom, it) == want }
    }

    /**
     * Pocket 1 is treated as the ball pocket; entries with a count of zero are dropped.
     */
    fun balls(items: List<ItemView>): List<ItemView> =
        items.filter { it.pocket == 1 && it.quantity > 0 }

    fun pick(items: List<ItemView>, last: Int?): ItemView? {
        val balls = balls(items)
        // Prefers the last ball used while any remain; otherwise the first ball in bag order.
        return balls.firstOrNull { last != null && it.itemId == last } ?: balls.firstOrNull()
    }

    // The first ball whose count went down between the two bag states.
    fun thrown(before: List<ItemView>, now: List<ItemView>): Int? {
        val was = balls(before).associate { it.itemId to it.quantity }
        val left = balls(now).associate { it.itemId to it.quantity }
        // An id absent from `now` counts as 0, so using up the last ball still counts as thrown;
        // `associate` keeps bag order, and for a repeated id the last entry wins.
        return was.entries.firstOrNull { (id, qty) -> (left[id] ?: 0) < qty }?.key
    }

    fun canThrow(snap: SnapshotView): Boolean {
        // Only a wild battle against a single opponent allows a throw.
        if (!snap.inBattle || !ShinyHunt.wild(snap) || snap.battleOpponent.size != 1) return false
        if (snap.party.size < 6) return true
        val pcBoxes = snap.pcBoxes ?: return false
        // With a full party and no box data, no throw is allowed.
        return pcBoxes.boxes.any { box -> box.mons.size < BOX_SLOTS || box.mons.any { it == null } }
    }

    private fun half(rom: LittleEndianReader, at: Int): Int = rom.getShort(at).toInt() and 0xFFFF

    // Value loaded by a pc-relative `ldr` at `at`, or null if it is not one.
    private fun literal(rom: LittleEndianReader, at: Int): Long? {
        val op = half(rom, at)
        if ((op and 0xF800) != 0x4800) return null
        return rom.getInt(((at + 4) and 3.inv()) + ((op and 0xFF) shl 2)).toLong() and 0xFFFFFFFFL
    }

    // Target offset of a thumb `bl` pair at `at`, or null if it is not one.
    private fun blTarget(rom: LittleEndianReader, at: Int): Int? {
        val hi = half(rom, at)
        val lo = half(rom, at + 2)
        if ((hi and 0xF800) != 0xF000 || (lo and 0xF800) != 0xF800) return null
        val offset = hi and 0x7FF
        // The signed 22-bit offset is hi bits 0-10 shifted by 12 plus lo bits shifted by 1; hi
        // 0xF000 and lo 0xF801 at 0x100 give 0x106.
        return at + 4 + ((if ((hi and 0x400) != 0) offset - 0x800 else offset) shl 12) + ((lo and 0x7FF) shl 1)
    }

    /**
     * Accepts the 256 KiB EWRAM range, 0x02000000 through 0x0203FFFF.
     */
    private fun ewram(a: Long): Boolean = a in 0x02000000L until 0x02040000L

    /**
     * Every address is a bus address, and `openBag` has no Thumb bit; the agbcc path always keeps
     * the default `paletteActiveOff` of 7.
     */
    class Fns(
        val controllerFuncs: Long,
        val openBag: Long,
        val completeWhenChose: Long,
        val itemIdVar: Long,
        val paletteFade: Long,
        val beginNormalPaletteFade: Long,
        val paletteActiveOff: Int = 7,
    )
}
