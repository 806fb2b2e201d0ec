package com.garromex.app.companion.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.math.abs
import kotlin.math.max
import okio.Buffer

/**
 * Dresses the player as another character: scans a ROM for the player's sprite blobs and the
 * pointers to them, then writes the donor's art over them or repoints them to copies placed in
 * the ROM's free tail.
 */
object PlayerLook {

    /** The character the player is currently dressed as, or null. */
    val worn: MutableState<LookChar?> = mutableStateOf(null)

    /** SHA-1 hashes of known hacked ROMs. */
    val HACKS = setOf(
        "a7c4e34fafb53f2d5283eb6d43dad285c0dd40a8",
        "cbd71af65ee3dcd53280a6a12014bfb11e8f626a",
        "1d20091c4d936f5eb122db8780554dd0829ffb63",
        "3b6c51d8fb6b513bdd01b7bda3ed8965bc985d58",
    )

    /** A ROM with the offsets of every fingerprint found in it and the pointers to the player's blobs. */
    class Scan(val rom: ByteArray, val hits: Map<LookFingerprint, List<Int>>, val refs: Map<Int, List<Ref>>, val free: Int) {
        // Empty when the part has no blob or no copy was found.
        fun hitsOf(char: LookChar, part: LookPart): List<Int> = blob(char, part)?.let { hits[it] } ?: emptyList()
        /** The first copy of a blob, decoded. */
        fun data(char: LookChar, part: LookPart): ByteArray? {
            val b = blob(char, part) ?: return null
            return hits[b]?.firstOrNull()?.let { decode(rom, it, b) }
        }
        /** Characters whose every blob was found. */
        val chars: Set<LookChar>
            get() = LookChar.entries.filter { lc ->
                LookBlob.entries.filter { it.char == lc }.all { hits[it]?.isNotEmpty() == true }
            }.toSet()
    }

    /** A ROM pointer at [at] to a blob, with the two halfwords that follow it. */
    class Ref(val at: Int, val half0: Int, val half1: Int)

    fun scan(rom: ByteArray, extra: Collection<LookFingerprint> = emptyList()): Scan {
        val hits = Fingerprints.find(rom, LookBlob.entries + extra)
        val b = LittleEndianBytes(rom)
        val all = LookBlob.entries.flatMap { hits[it] ?: emptyList() }.distinct().sorted()
        val refs = HashMap<Int, MutableList<Ref>>()
        var i = 0
        /**
         * Needs eight bytes: the pointer and the two halfwords read after it.
         */
        while (i + 8 <= rom.size) {
            val p = b.getInt(i)
            // a pointer into cartridge ROM (0x08000000..0x09FFFFFF)
            if (p ushr 25 == 4) {
                val t = p - 0x08000000
                // The offsets are sorted so the binary search is valid.
                if (all.binarySearch(t) >= 0) refs.getOrPut(t) { mutableListOf() }.add(Ref(i, b.getShort(i + 4).toInt() and 0xFFFF, b.getShort(i + 6).toInt() and 0xFFFF))
            }
            i += 4
        }
        // free space starts after the trailing 0xFF padding is cut off
        var end = rom.size
        /**
         * An all-0xFF ROM leaves free space at 0.
         */
        while (end > 0 && rom[end - 1] == 0xFF.toByte()) end--
        return Scan(rom, hits, refs, end)
    }

    private fun decode(rom: ByteArray, off: Int, blob: LookFingerprint) = Fingerprints.decode(rom, off, blob)

    fun blob(char: LookChar, part: LookPart) = LookBlob.entries.find { it.char == char && it.part == part }
    /** The player character for an engine and gender. */
    fun self(engine: LookEngine, female: Boolean) = LookChar.of(engine, female)
    /** The engine for a game code, by its first three letters. */
    fun engineFor(code: String?): LookEngine? = when (code?.take(3)) {
        "BPR", "BPG" -> LookEngine.FIRERED
        "BPE" -> LookEngine.EMERALD
        "AXV", "AXP" -> LookEngine.RUBY
        else -> null
    }

    /**
     * A dressed ROM: the blocks to write, the palettes to swap at runtime, and the player's
     * overworld palette.
     */
    class Patch(val blocks: List<Block>, val palettes: List<Pal>, val playerPal: ByteArray? = null, val ride: RideOn.Sprite? = null) {
        fun toText() = buildString {
            blocks.forEach { appendLine("block ${hex(0x08000000 + it.off, 8, true)} ${hex(it.crc, 8, true)} ${hex(it.data)}") }
            palettes.forEach { appendLine("pal ${it.from.joinToString("") { f -> hex(f) }} ${hex(it.to)}") }
            playerPal?.let { appendLine("playerpal ${hex(it)}") }
        }

        /** Content equality of blocks, palettes, player palette and ride. */
        fun sameAs(other: Patch?): Boolean {
            // Blocks and palettes are compared by position, so the same entries in another order
            // count as different.
            if (other == null || blocks.size != other.blocks.size || palettes.size != other.palettes.size) return false
            for (i in blocks.indices) {
                val a = blocks[i]; val b = other.blocks[i]
                if (a.off != b.off || a.crc != b.crc || !a.data.contentEquals(b.data)) return false
            }
            for (i in palettes.indices) {
                if (!palettes[i].to.contentEquals(other.palettes[i].to)) return false
                if (palettes[i].from.size != other.palettes[i].from.size) return false
                for (j in palettes[i].from.indices) if (!palettes[i].from[j].contentEquals(other.palettes[i].from[j])) return false
            }
            if ((playerPal == null) != (other.playerPal == null)) return false
            if (playerPal != null && !playerPal.contentEquals(other.playerPal!!)) return false
            return (ride == null && other.ride == null) || (ride != null && ride.sameAs(other.ride))
        }
    }
    class Pal(val from: List<ByteArray>, val to: ByteArray)
    class Block(val off: Int, val crc: Int, val data: ByteArray)

    fun hasRival(engine: LookEngine) = engine == LookEngine.EMERALD || engine == LookEngine.RUBY

    /** The player's overworld palette and frame colour map after taking on a donor's colours. */
    class Worn(val pal: ByteArray, val reflection: ByteArray, val map: IntArray)

    fun wear(me: LookChar, look: LookChar, art: Map<LookPart, ByteArray>, own: (LookPart) -> ByteArray?): Worn? {
        val pal = art[LookPart.OW_PAL] ?: return null
        val refl = art[LookPart.OW_REFLECTION_PAL] ?: reflect(pal)
        /**
         * Same engine: the donor's palette is used whole and pixels keep their indices.
         */
        if (me.engine == look.engine) return Worn(pal, refl, IntArray(16) { it })
        // how often the donor's frames use each colour
        val counts = IntArray(16)
        /**
         * Back and underwater sheets are not remapped, so their colours are not counted.
         */
        for (b in LookBlob.entries.filter { it.char == look && it.part.w > 0 && it.part != LookPart.BACK && it.part != LookPart.EM_UNDERWATER }) {
            val d = art[b.part] ?: continue
            for (x in d) {
                counts[x.toInt() and 0xF]++
                counts[(x.toInt() shr 4) and 0xF]++
            }
        }
        return wearWith(me, pal, refl, counts, own)
    }

    /**
     * Fits the source colours into the player's own palette: colours the engine shares are reused
     * when they match, the most used of the rest take the free slots, and any left over fall to the
     * nearest slot already in use.
     */
    fun wearWith(me: LookChar, srcPal: ByteArray, srcRefl: ByteArray, counts: IntArray, own: (LookPart) -> ByteArray?): Worn? {
        fun rgb(p: ByteArray, i: Int) = (p[i * 2].toInt() and 0xFF) or ((p[i * 2 + 1].toInt() and 0xFF) shl 8)
        fun dist(a: Int, b: Int): Int {
            val r = (a and 0x1F) - (b and 0x1F)
            val g = ((a shr 5) and 0x1F) - ((b shr 5) and 0x1F)
            val bl = ((a shr 10) and 0x1F) - ((b shr 10) and 0x1F)
            // Weighted squared distance; pure red against black gives 31 * 31 * 3 = 2883.
            return r * r * 3 + g * g * 4 + bl * bl * 2
        }
        val pal = own(LookPart.OW_PAL)?.copyOf() ?: return null
        val refl = (own(LookPart.OW_REFLECTION_PAL) ?: reflect(pal)).copyOf()
        val shared = LOOK_SHARED_COLOURS[me.engine] ?: emptySet()
        val map = IntArray(16) { -1 }
        // Colour 0 stays transparent.
        map[0] = 0
        // Colours sorted by how often the donor uses them, most used first; colour 0 is never in
        // the list.
        val used = (1..15).filter { counts[it] > 0 }.sortedByDescending { counts[it] }
        for (c in used) {
            shared.firstOrNull { rgb(pal, it) == rgb(srcPal, c) }?.let { map[c] = it }
        }
        // Spare slots are handed out in ascending order to the most used colours first.
        val spare = ArrayDeque((1..15).filter { it !in shared })
        val taken = shared.toMutableSet()
        for (c in used.filter { map[it] < 0 }) {
            val slot = spare.removeFirstOrNull()
            if (slot != null) {
                pal[slot * 2] = srcPal[c * 2]
                pal[slot * 2 + 1] = srcPal[c * 2 + 1]
                refl[slot * 2] = srcRefl[c * 2]
                refl[slot * 2 + 1] = srcRefl[c * 2 + 1]
                map[c] = slot
                taken += slot
                continue
            }
            // Only reached when all spare slots are gone; taken then holds every shared slot, so
            // it is never empty.
            map[c] = taken.minBy { dist(rgb(pal, it), rgb(srcPal, c)) }
        }
        // Colours the donor never uses fall to transparent.
        for (i in 0 until 16) if (map[i] < 0) map[i] = 0
        return Worn(pal, refl, map)
    }

    fun build(scan: Scan, me: LookChar, look: LookChar, art: Map<LookPart, ByteArray>, known: Map<LookChar, Map<LookPart, ByteArray>> = emptyMap(), rival: Boolean = false): Patch? {
        // No patch when dressing as oneself or when any of the player's blobs is missing.
        if (me == look || me !in scan.chars) return null
        val writes = mutableListOf<Pair<Int, ByteArray>>()
        // Free space starts at least 256 bytes past the last non-padding byte, rounded up to a
        // multiple of four; free 0x1000 gives 0x1100, free 0x1001 gives 0x1104.
        val tail = (scan.free + 259) and 3.inv()
        val u = dress(scan, me, look, art, writes, tail) ?: return null
        var rivalWorn: Worn? = null
        // the rival is dressed as the donor's counterpart
        if (rival && hasRival(me.engine)) {
            val theirArt = known[look.counterpart]
            // The rival's writes go to a separate list and follow the player's tail, so a failed
            // rival dress leaves no partial writes.
            if (me.counterpart != look.counterpart && theirArt != null && me.counterpart in scan.chars) {
                val pw = mutableListOf<Pair<Int, ByteArray>>()
                val d2 = dress(scan, me.counterpart, look.counterpart, theirArt, pw, u.free)
                if (d2 != null) {
                    writes += pw
                    rivalWorn = d2.worn
                }
            }
        }
        return Patch(merge(scan.rom, writes), settleBoth(scan, me, u.worn, rivalWorn, known), u.worn.pal)
    }

    /** Settles the player's palettes and, where the engine has a rival, the rival's, dropping entries that cross. */
    fun settleBoth(scan: Scan, me: LookChar, worn: Worn?, rivalWorn: Worn?, known: Map<LookChar, Map<LookPart, ByteArray>>, extra: List<Worn> = emptyList()): List<Pal> {
        val mine = settle(scan, me, worn, known, extra)
        if (!hasRival(me.engine) || me.counterpart !in scan.chars) return mine
        val theirs = settle(scan, me.counterpart, rivalWorn, known)
        // A source that the other character's entry swaps to is removed, so one swap does not undo
        // the palette the other just received.
        return mine.mapNotNull { it.without(theirs) } + theirs.mapNotNull { it.without(mine) }
    }

    /** This Pal without the sources that another list swaps to, or null if none are left. */
    private fun Pal.without(other: List<Pal>): Pal? {
        val keep = from.filter { f -> other.none { it.to.contentEquals(f) } }
        val scrubbed = Pal(keep, to)
        return scrubbed.takeIf { it.from.isNotEmpty() }
    }

    private class Dressed(val worn: Worn, val free: Int)

    fun buildMon(scan: Scan, me: LookChar, mon: MonArt.Mon, known: Map<LookChar, Map<LookPart, ByteArray>> = emptyMap(), extra: List<Worn> = emptyList()): Patch? {
        if (me !in scan.chars) return null
        val writes = mutableListOf<Pair<Int, ByteArray>>()
        val mons = mapOf(LookPart.FRONT to mon.front, LookPart.FRONT_PAL to mon.pal, LookPart.BACK_PAL to mon.pal)
        val u = dress(scan, me, null, mons, writes, (scan.free + 259) and 3.inv(), mon) ?: return null
        return Patch(merge(scan.rom, writes), settleBoth(scan, me, u.worn, null, known, extra), u.worn.pal)
    }

    fun wearMon(me: LookChar, mon: MonArt.Mon, own: (LookPart) -> ByteArray?): Worn? {
        val counts = IntArray(16)
        for (b in mon.frames) {
            counts[b.toInt() and 0xF]++
            counts[(b.toInt() shr 4) and 0xF]++
        }
        counts[0] = 0
        return wearWith(me, mon.owPal, reflect(mon.owPal), counts, own)
    }

    /**
     * Rewrites the player's object-event records to use the mon's 32x32 frames: finds each frame
     * table pointing into the player's sheets, writes a new table at [tail] with one frame per
     * facing, and points the record at it. Returns the new tail, or null if nothing was found.
     */
    private fun monRecords(scan: Scan, me: LookChar, frameAt: IntArray, writes: MutableList<Pair<Int, ByteArray>>, tail: Int): Int? {
        val rom = scan.rom
        val b = LittleEndianBytes(rom)
        fun u16(at: Int) = b.getShort(at).toInt() and 0xFFFF
        fun u32(at: Int) = b.getInt(at)
        fun word(v: Int) = le32(v)
        fun inside(ranges: List<IntRange>, at: Int): Boolean {
            if (at + 8 > rom.size) return false
            val p = u32(at) - 0x08000000
            return ranges.any { p in it }
        }
        val parts = LookPart.entries.filter { it.w > 0 && it != LookPart.BACK }
        val spans = parts.associateWith { part ->
            scan.hitsOf(me, part).firstOrNull()?.let { it until blob(me, part)!!.size + it }
        }
        val running = spans[LookPart.EM_RUNNING] ?: spans[LookPart.FR_SURF_RUN]
        // start of each frame table, with the sheets its entries may point into
        val tables = HashMap<Int, List<IntRange>>()
        for (part in parts) {
            val span = spans[part] ?: continue
            // Walking and normal tables may also point into the running sheet.
            val ranges = listOfNotNull(span, running?.takeIf { part == LookPart.EM_WALKING || part == LookPart.FR_NORMAL })
            for (ref in scan.refs[span.first] ?: emptyList()) {
                // The halfword after the pointer is taken as the frame's byte size; only 128, 256
                // and 512 are accepted.
                if (ref.half0 != 128 && ref.half0 != 256 && ref.half0 != 512) continue
                var at = ref.at
                // Walks back over earlier entries with the same size that point into the same
                // sheets, so the key is the table's first entry, not the one the ref was found at.
                while (at >= 8 && inside(ranges, at - 8) && u16(at - 4) == ref.half0) at -= 8
                tables[at] = ranges
            }
        }
        if (tables.isEmpty()) return null
        // object-event records (tag 0xFFFF) whose frame-table pointer sits 28 bytes in
        val records = ArrayList<Pair<Int, Int>>()
        // Starts at 28 so the record start i - 28 is never negative; the pointer is read on 4-byte
        // alignment only.
        var i = 28
        while (i + 4 <= rom.size) {
            val t = u32(i) - 0x08000000
            if (t in tables && u16(i - 28) == 0xFFFF) records += (i - 28) to t
            i += 4
        }
        // a record that is already 32x32 lends its OAM data
        val model = records.firstOrNull { (at, _) -> u16(at + 8) == 32 && u16(at + 10) == 32 } ?: return null
        val oam = rom.copyOfRange(model.first + 16, model.first + 24)
        var free = tail
        for ((rec, table) in records) {
            val ranges = tables[table]!!
            // Counts consecutive entries with the first entry's size that still point into the
            // sheets; that count is the number of frames.
            val size = u16(table + 4)
            var n = 0
            while (true) {
                val at = table + n * 8
                if (at + 8 > rom.size || u16(at + 4) != size) break
                val p = u32(at) - 0x08000000
                if (ranges.none { p in it }) break
                n++
            }
            if (n != 0) {
                // The record's animation table pointer sits 24 bytes in.
                val face = facings(rom, u32(rec + 24) - 0x08000000, n)
                val frames = ByteArray(n * 8)
                for (k in 0 until n) {
                    val (dir, still) = face[k] ?: (0 to true)
                    // Facings 0..3 pick frame pairs 0/1, 2/3, 4/5, 4/5, so facings 2 and 3 share
                    // frames; a moving frame takes the odd one, e.g. facing 1 moving uses
                    // frameAt[3].
                    val w = word(frameAt[intArrayOf(0, 2, 4, 4)[dir] + (if (still) 0 else 1)] + 0x08000000)
                    w.copyInto(frames, k * 8)
                    // The halfword after each pointer becomes 0x0200, the 512-byte size of a 32x32
                    // frame.
                    frames[k * 8 + 4] = 0
                    frames[k * 8 + 5] = 2
                }
                // One record that does not fit fails the whole mon patch, since dress returns null
                // on a null tail.
                if (n * 8 + free > rom.size) return null
                writes += free to frames
                // From the record's sixth byte: halfword 512, then width 32 and height 32,
                // little-endian.
                writes += (rec + 6) to byteArrayOf(0, 2, 32, 0, 32, 0)
                if (rom[rec + 13] == 2.toByte()) writes += (rec + 13) to byteArrayOf(1)
                writes += (rec + 16) to oam
                writes += (rec + 28) to word(free + 0x08000000)
                free = (n * 8 + free + 3) and 3.inv()
            }
        }
        return free
    }

    /** For each of [n] frames, the facing (0..3) it is first shown in and whether it is a standing frame. */
    private fun facings(rom: ByteArray, anims: Int, n: Int): Array<Pair<Int, Boolean>?> {
        val out = arrayOfNulls<Pair<Int, Boolean>>(n)
        val b = LittleEndianBytes(rom)
        if (anims < 0 || anims + 4 > rom.size) return out
        for (k in 0 until 40) {
            val slot = anims + k * 4
            val p = b.getInt(slot)
            val seq = p - 0x08000000
            if (seq < 0 || seq + 4 > rom.size) return out
            if (slot + 4 > rom.size) return out
            var j = 0
            while (j < 64) {
                val at = seq + j * 4
                if (at + 2 > rom.size) break
                val frame = b.getShort(at).toInt() and 0xFFFF
                // 0xFFFE and 0xFFFF end a sequence; 0xFFFD entries are skipped.
                if (frame == 0xFFFE || frame == 0xFFFF) break
                // Only the first sighting is kept; the first four animations count as standing,
                // and k % 4 is the facing.
                if (frame != 0xFFFD && frame < n && out[frame] == null) out[frame] = (k % 4) to (k < 4)
                j++
            }
        }
        return out
    }

    /** @param mon the mon being dressed instead of a trainer. */
    private fun dress(scan: Scan, me: LookChar, look: LookChar?, art: Map<LookPart, ByteArray>, writes: MutableList<Pair<Int, ByteArray>>, tail: Int, mon: MonArt.Mon? = null): Dressed? {
        val rom = scan.rom
        val worn = (if (mon != null) wearMon(me, mon) { scan.data(me, it) }
                    else wear(me, look!!, art) { scan.data(me, it) }) ?: return null
        // Without the overworld palette tagged for the player there is no patch; the reflection
        // palette is optional.
        if (!palByTag(scan, me, writes, LookPart.OW_PAL, me.owTag, worn.pal)) return null
        palByTag(scan, me, writes, LookPart.OW_REFLECTION_PAL, me.owTag + 1, worn.reflection)
        var free = tail

        for (part in LookPart.entries.filter { it.w > 0 }) {
            val b = blob(me, part) ?: continue
            val hits = scan.hitsOf(me, part); if (hits.isEmpty()) continue
            if (mon != null) {
                if (part == LookPart.BACK) {
                    val back = MonArt.asTrainerBack(mon.back)
                    // repeat the back art to fill the whole blob
                    val filled = ByteArray(b.size) { back[it % back.size] }
                    if (b.lz) free = repoint(free, rom, writes, filled, refsOf(scan, me, part))
                    else hits.forEach { writes += it to filled }
                }
                continue
            }
            val ref = sheet(part, me, look!!, art) { scan.data(me, it) } ?: continue
            // Back and underwater frames keep their own indices; every other sheet is remapped
            // into the player's palette.
            val onItsOwn = part == LookPart.BACK || part == LookPart.EM_UNDERWATER
            var sheet = byteArrayOf()
            for (f in ref) sheet += if (onItsOwn) f else remap(f, worn.map)
            // A converted sheet of the wrong size is skipped rather than written over a blob it
            // does not fill.
            if (sheet.size != b.size) continue
            // Compressed blobs are repointed; uncompressed ones are overwritten at every copy
            // found.
            if (b.lz) free = repoint(free, rom, writes, sheet, refsOf(scan, me, part))
            else hits.forEach { writes += it to sheet }
        }

        // the map head palette nearest to the map head
        val mh = scan.hitsOf(me, LookPart.MAP_HEAD).firstOrNull()
        val mhp = art[LookPart.MAP_HEAD_PAL]
        if (mh != null && mhp != null) {
            scan.hitsOf(me, LookPart.MAP_HEAD_PAL).minByOrNull { abs(it - mh) }?.let { writes += it to mhp }
        }

        // The tag is the second halfword of a front ref whose first halfword is 0x800, falling
        // back to frontTag.
        val frontId = refsOf(scan, me, LookPart.FRONT).firstOrNull { it.half0 == 0x800 }?.half1 ?: me.frontTag
        val front = if (me.engine == LookEngine.RUBY) {
            // On Ruby the back palette's pointer is taken as the one 0x18 bytes after a back ref;
            // other engines match by backTag.
            val toBack = refsOf(scan, me, LookPart.BACK).map { it.at + 0x18 }.toSet()
            refsOf(scan, me, LookPart.BACK_PAL).filter { it.at in toBack }
        } else refsOf(scan, me, LookPart.BACK_PAL).filter { it.half0 == me.backTag }
        // front palette links with the front's tag, other than the back palette links
        val palLinks = refsOf(scan, me, LookPart.FRONT_PAL).filter { it.half0 == frontId && it.at !in front.map { f -> f.at } }
        // Each repoint advances the tail, so later parts are placed after earlier ones.
        art[LookPart.FRONT]?.let { free = repoint(free, rom, writes, it, refsOf(scan, me, LookPart.FRONT)) }
        art[LookPart.FRONT_PAL]?.let { free = repoint(free, rom, writes, it, palLinks) }
        art[LookPart.BACK_PAL]?.let { free = repoint(free, rom, writes, it, front) }

        val head = blob(me, LookPart.MAP_HEAD)!!
        if (head.lz) art[LookPart.MAP_HEAD]?.let { free = repoint(free, rom, writes, it, refsOf(scan, me, LookPart.MAP_HEAD)) }
        else art[LookPart.MAP_HEAD]?.let { d -> scan.hitsOf(me, LookPart.MAP_HEAD).forEach { writes += it to d } }

        // the mon's six 512-byte frames go to the tail, then the records are pointed at them
        if (mon != null) {
            // Holds the tail offset of each of the six frames, not their lengths; 6 * 512 = 3072
            // bytes in all.
            val lens = IntArray(6)
            for (state in 0..5) {
                val o = free
                writes += o to remap(mon.frames.copyOfRange(state * 512, state * 512 + 512), worn.map)
                free += 512; lens[state] = o
            }
            free = monRecords(scan, me, lens, writes, free) ?: return null
        }

        return Dressed(worn, free)
    }

    private fun refsOf(scan: Scan, lc: LookChar, part: LookPart) = scan.hitsOf(lc, part).flatMap { scan.refs[it] ?: emptyList() }

    /** Writes [data] over every copy of [part] that is referenced with [tag]; false if there is none. */
    private fun palByTag(scan: Scan, lc: LookChar, w: MutableList<Pair<Int, ByteArray>>, part: LookPart, tag: Int, data: ByteArray): Boolean {
        val hit = scan.hitsOf(lc, part).filter { scan.refs[it]?.any { r -> r.half0 == tag } == true }
        hit.forEach { w += it to data }
        return hit.isNotEmpty()
    }

    /** Places [data] LZ-wrapped at [free] and points [refs] at it; returns the next free offset. */
    private fun repoint(free: Int, rom: ByteArray, w: MutableList<Pair<Int, ByteArray>>, data: ByteArray, refs: List<Ref>): Int {
        if (refs.isEmpty()) return free
        // A literal-only stream is larger than the data, so it cannot replace a compressed blob in
        // place and goes to the tail instead.
        val lz = lzLiteral(data)
        // With no room, nothing is written and the refs keep pointing at the old blob; the caller
        // sees an unchanged offset.
        if (free + lz.size > rom.size) return free
        val next = (free + lz.size + 3) and 3.inv()
        w += free to lz
        val fix = le32(0x08000000 + free)
        refs.forEach { w += it.at to fix }
        return next
    }

    /** Palette swaps for the player: every other look the palette may show is swapped to the worn one. */
    fun settle(scan: Scan, me: LookChar, worn: Worn?, known: Map<LookChar, Map<LookPart, ByteArray>>, extra: List<Worn> = emptyList()): List<Pal> {
        fun data(p: LookPart) = scan.data(me, p)
        val awake = known.filterKeys { it != me }.mapNotNull { wear(me, it.key, it.value) { p -> scan.data(me, p) } }
        val living = awake + extra
        val pal = data(LookPart.OW_PAL) ?: return emptyList()
        val refl = data(LookPart.OW_REFLECTION_PAL)
        // The target is the worn palette, or the player's own if none is worn; sources are every
        // other known look worn by the player, the extras and the original.
        return listOfNotNull((worn?.pal ?: pal) to (living.map { it.pal } + pal), (refl?.let { (worn?.reflection ?: it) to (living.map { l -> l.reflection } + it) }))
            .mapNotNull { (mine, others) ->
                val theirs = others.filterNot { it.contentEquals(mine) }.distinctBy { it.toList() }
                if (theirs.isEmpty()) null else Pal(theirs, mine)
            }
    }

    /** Maps both 4bpp pixels of every byte through [map]. */
    internal fun remap(frame: ByteArray, map: IntArray): ByteArray = ByteArray(frame.size) { i ->
        val b = frame[i].toInt()
        ((map[(b shr 4) and 0xF] shl 4) or map[b and 0xF]).toByte()
    }

    /** Merges overlapping writes into blocks of the ROM with the writes applied. */
    fun merge(rom: ByteArray, writes: List<Pair<Int, ByteArray>>): List<Block> {
        val spans = writes.map { it.first to it.first + it.second.size }.sortedBy { it.first }
        val runs = ArrayList<IntArray>()
        for ((start, end) in spans) {
            val last = runs.lastOrNull()
            // Runs that touch (start equal to the last end) are also joined.
            if (last != null && start <= last[1]) {
                last[1] = max(last[1], end)
                continue
            }
            runs += intArrayOf(start, end)
        }
        return runs.map { (start, end) ->
            val data = rom.copyOfRange(start, end)
            // Writes apply in list order, so a later write wins where two overlap; each write lies
            // wholly within one run.
            for ((at, bytes) in writes) if (at >= start && at + bytes.size <= end) bytes.copyInto(data, at - start)
            // The CRC covers the ROM's unpatched bytes for the span, not the patched data.
            Block(start, crc32(rom, start, end - start).toInt(), data)
        }
    }

    private fun frames(art: Map<LookPart, ByteArray>, part: LookPart): List<ByteArray>? {
        val d = art[part] ?: return null
        // A trailing partial frame is dropped by the integer division.
        return (0 until d.size / part.frameBytes).map { d.copyOfRange(part.frameBytes * it, (it + 1) * part.frameBytes) }
    }

    /** The frames at [idx], each passed through [f]; null if any is missing. */
    private fun pick(frames: List<ByteArray>?, idx: List<Int>, f: (ByteArray) -> ByteArray = { it }): List<ByteArray>? {
        if (frames == null) return null
        // The return leaves pick, so one missing index makes the whole result null.
        return idx.map { i -> frames.getOrNull(i)?.let(f) ?: return null }
    }

    /** The donor's frames for [part] of the player's engine, converted between engines. */
    internal fun sheet(part: LookPart, me: LookChar, look: LookChar, art: Map<LookPart, ByteArray>, own: (LookPart) -> ByteArray?): List<ByteArray>? {
        if (me.engine == look.engine) return frames(art, part)
        val nine = (0..8).toList()
        fun em(p: LookPart) = em(look, nine, art, own, p)
        return when (me.engine) {
            LookEngine.EMERALD -> em(part)
            // No conversion into this engine.
            LookEngine.HEART_AND_SOUL -> null
            LookEngine.RUBY ->
                if (part == LookPart.RS_NORMAL) (em(LookPart.EM_WALKING) ?: return null) + (em(LookPart.EM_RUNNING) ?: return null)
                else em(part)
            LookEngine.FIRERED -> when (part) {
                LookPart.BACK -> pick(em(LookPart.BACK), listOf(3, 0, 1, 1, 2))
                LookPart.FR_NORMAL -> em(LookPart.EM_WALKING)
                LookPart.FR_SURF_RUN -> {
                    val surf = pick(em(LookPart.EM_SURFING), listOf(0, 2, 4), this::narrow) ?: return null
                    // Running frames in FireRed order; the inverse of the Emerald running order
                    // built from FireRed.
                    val run = pick(em(LookPart.EM_RUNNING), listOf(0, 3, 4, 1, 5, 6, 2, 7, 8)) ?: return null
                    val walk = pick(em(LookPart.EM_WALKING), listOf(3, 4)) ?: return null
                    // The FireRed sheet is 3 surfing, 9 running and 2 walking frames, 14 in all.
                    surf + run + walk
                }
                LookPart.FR_BIKE -> em(LookPart.EM_MACH_BIKE)
                LookPart.FR_ITEM -> pick(em(LookPart.EM_FIELD_MOVE), listOf(0, 1, 2, 3, 4, 2, 3, 4, 4), this::narrow)
                LookPart.FR_FISH -> em(LookPart.EM_FISHING)
                // Six copies of the first bike frame.
                LookPart.FR_VS_SEEKER_BIKE -> pick(em(LookPart.EM_MACH_BIKE), List(6) { 0 })
                else -> null
            }
        }
    }

    /** The donor's frames for an Emerald [part], built from the donor engine's own sheets. */
    private fun em(lc: LookChar, nine: List<Int>, art: Map<LookPart, ByteArray>, own: (LookPart) -> ByteArray?, part: LookPart): List<ByteArray>? {
        return when (lc.engine) {
            LookEngine.EMERALD, LookEngine.HEART_AND_SOUL -> frames(art, part)
            LookEngine.RUBY -> when (part) {
                LookPart.EM_WALKING -> frames(art, LookPart.RS_NORMAL)?.take(9)
                LookPart.EM_RUNNING -> frames(art, LookPart.RS_NORMAL)?.drop(9)
                else -> frames(art, part)
            }
            LookEngine.FIRERED -> when (part) {
                LookPart.EM_WALKING -> pick(frames(art, LookPart.FR_NORMAL), nine)
                // The inverse of the running order used for FireRed: Emerald frame j is FireRed
                // frame 3 + the j-th running index.
                LookPart.EM_RUNNING -> pick(frames(art, LookPart.FR_SURF_RUN), listOf(3, 6, 9, 4, 5, 7, 8, 10, 11))
                LookPart.EM_MACH_BIKE -> pick(frames(art, LookPart.FR_BIKE), nine)
                LookPart.EM_ACRO_BIKE -> pick(frames(art, LookPart.FR_BIKE), nine + listOf(0, 3, 0, 4, 1, 5, 1, 6, 2, 7, 2, 8, 3, 4, 5, 6, 7, 8))
                LookPart.EM_SURFING -> pick(frames(art, LookPart.FR_SURF_RUN), listOf(0, 0, 1, 1, 2, 2), PlayerLook::widen)
                LookPart.EM_FIELD_MOVE -> pick(frames(art, LookPart.FR_ITEM), (0..4).toList(), PlayerLook::widen)
                LookPart.EM_FISHING -> pick(frames(art, LookPart.FR_FISH), (0..11).toList())
                LookPart.EM_UNDERWATER -> {
                    val pal = art[LookPart.OW_PAL] ?: return null
                    val under = own(LookPart.UNDERWATER_PAL) ?: return null
                    pick(frames(art, LookPart.FR_NORMAL), listOf(0, 1, 2)) { recolour(widen(it), pal, under) }
                }
                LookPart.EM_WATERING -> pick(frames(art, LookPart.FR_NORMAL), listOf(0, 0, 1, 1, 2, 2), PlayerLook::widen)
                LookPart.EM_DECORATING -> pick(frames(art, LookPart.FR_NORMAL), listOf(0))
                LookPart.BACK -> pick(frames(art, LookPart.BACK), listOf(1, 2, 4, 0))
                else -> null
            }
        }
    }

    /** The reflection palette: every colour but the transparent one blended toward light blue. */
    internal fun reflect(pal: ByteArray): ByteArray {
        val out = ByteArray(32)
        for (i in 0 until 16) {
            var c = (pal[i * 2].toInt() and 0xFF) or ((pal[i * 2 + 1].toInt() and 0xFF) shl 8)
            // Each channel becomes (3c + k) / 5 with k = 50, 54, 58; white 31 gives 28, 29, 30 and
            // black gives 10, 10, 11.
            val r = ((c and 0x1F) * 3 + 50) / 5
            val g = (((c shr 5) and 0x1F) * 3 + 54) / 5
            val b = (((c shr 10) and 0x1F) * 3 + 58) / 5
            // Slot 0 is copied unchanged.
            if (i != 0) c = r or (g shl 5) or (b shl 10)
            out[i * 2] = c.toByte()
            out[i * 2 + 1] = (c shr 8).toByte()
        }
        return out
    }

    /** A 16x32 frame centred in a 32x32 one. */
    internal fun widen(f: ByteArray): ByteArray {
        val out = ByteArray(512)
        for (row in 0 until 4) for (col in 0 until 2) {
            val t = row * 2 + col
            // A 16x32 frame is 2x4 tiles of 32 bytes; each goes to columns 1 and 2 of a 4-tile
            // row, so tile 3 (row 1, column 1) lands at tile 6.
            f.copyInto(out, (row * 4 + col + 1) * 32, t * 32, (t + 1) * 32)
        }
        return out
    }

    /** The middle 16x32 of a 32x32 frame. */
    internal fun narrow(f: ByteArray): ByteArray {
        val out = ByteArray(256)
        for (row in 0 until 4) for (col in 0 until 2) {
            val t = row * 4 + col
            // Takes columns 1 and 2 of each 4-tile row, the inverse of widen.
            f.copyInto(out, (row * 2 + col) * 32, (t + 1) * 32, (t + 2) * 32)
        }
        return out
    }

    /** Moves every pixel of [frame] to the colour of [to] nearest in brightness to its colour in [from]. */
    internal fun recolour(frame: ByteArray, from: ByteArray, to: ByteArray): ByteArray {
        fun lum(p: ByteArray, i: Int): Int {
            val c = (p[i * 2].toInt() and 0xFF) or ((p[i * 2 + 1].toInt() and 0xFF) shl 8)
            // Brightness weights red 3, green 6, blue 1.
            return (c and 0x1F) * 3 + ((c shr 5) and 0x1F) * 6 + ((c shr 10) and 0x1F)
        }
        // Index 0 stays transparent; others go to the slot in 1..15 with the nearest brightness.
        val map = IntArray(16) { i -> if (i == 0) 0 else (1..15).minBy { abs(lum(to, it) - lum(from, i)) } }
        return ByteArray(frame.size) { i ->
            val b = frame[i].toInt()
            ((map[(b shr 4) and 0xF] shl 4) or map[b and 0xF]).toByte()
        }
    }

    /** [data] as an LZ77 stream of literals only, padded to a multiple of four. */
    internal fun lzLiteral(data: ByteArray): ByteArray {
        val buf = Buffer()
        // Header: type 0x10, then the decoded size as 24 bits little-endian.
        buf.writeByte(0x10).writeByte(data.size and 0xFF).writeByte((data.size shr 8) and 0xFF).writeByte((data.size shr 16) and 0xFF)
        for (i in data.indices step 8) {
            // A zero flag byte marks the next eight bytes as literals; 10 bytes encode as 4 + 9 +
            // 3 = 16.
            buf.writeByte(0)
            buf.write(data, i, minOf(8, data.size - i))
        }
        while (buf.size % 4 != 0L) buf.writeByte(0)
        return buf.readByteArray()
    }

    private fun hex(b: ByteArray) = hex(b, true)

    /** [b] as hex digits, two a byte, in capitals when [upper]. */
    private fun hex(b: ByteArray, upper: Boolean): String =
        b.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }.let { if (upper) it.uppercase() else it }

    /** [v] as [digits] hex digits (its low 32 bits), in capitals when [upper]. */
    private fun hex(v: Int, digits: Int, upper: Boolean): String =
        (v.toLong() and 0xFFFF_FFFFL).toString(16).padStart(digits, '0').let { if (upper) it.uppercase() else it }

    /** [v] as four little-endian bytes, as a ROM word is stored. */
    private fun le32(v: Int): ByteArray = ByteArray(4) { (v ushr (it * 8)).toByte() }
}
