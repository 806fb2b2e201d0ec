/*
 * Searches a cartridge image for a routine matching one of two byte patterns, reading from it the
 * work-RAM address of the sentPokes flags and two call sites to replace with no-ops; if neither
 * pattern matches, findNewer looks for the flag address alone. find(Path) caches results per file,
 * dsFind answers from cartridge code and revision, and mark writes the maskOf party bitmask into
 * the flags through caller-supplied callbacks.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tk
import okio.FileSystem
import okio.Path

object ExpShare {

    private const val ANY = -1
    private const val BODY = 0x300
    private const val CMD_GETEXP = 0x23
    private const val ROM_BASE = 0x08000000L
    private const val SENT_POKES_LDR = 0x20
    private const val SENT_POKES_LDR_RS = 0x1e

    /**
     * Exact code and revision pairs for which dsFind returns a ds result with no writes, so
     * ("IPKE", 0) is not covered by this set.
     */
    private val GEN4_OTHER_CARTS: Set<Pair<String, Int>> = setOf(
        "CPUF" to 0, "CPUS" to 0,
        "IPKD" to 0, "IPGD" to 0,
        "IPKF" to 0, "IPGF" to 0,
        "IPKE" to 10, "IPGE" to 10,
        "IPKS" to 0, "IPGS" to 0,
        "IPKI" to 0, "IPGI" to 0,
        "IPKK" to 0, "IPGK" to 0,
        "IPKJ" to 0, "IPGJ" to 0,
    )

    private val GETEXP = sig("f0b54f464646c0b400260f480068503081460e4800684078????????0c4908700c4a022101400906490e891809788846")
    private val GETEXP_RS = sig("f0b557464e464546e0b40026??488246??4800684078??????????490870??4a022101400906490e891809788846")

    // Two Thumb "mov r8, r8" instructions.
    private val NOP2 = byteArrayOf(0xC0.toByte(), 0x46, 0xC0.toByte(), 0x46)

    /**
     * width is how many flag bytes mark writes, battle is an address whose byte gates width-1
     * writes, and findNewer is what sets gameDivides.
     */
    class Found(
        val sentPokes: Long,
        val full: List<InstantText.Write>,
        val width: Int = 2,
        val ds: Boolean = false,
        val battle: Long = 0,
        val modern: List<InstantText.Write>? = null,
        val gameDivides: Boolean = false,
    ) {
        fun asModern() = Found(sentPokes, modern ?: full, width, ds, battle, modern, gameDivides)
    }

    /**
     * Null results are stored too, and the containment test counts them as hits, so a failed scan
     * is not repeated.
     */
    private val cache = HashMap<String, Found?>()
    private val lock = Any()

    /**
     * The lock is released during the scan, so two callers may scan one file at once and the later
     * store wins; read errors become a cached null.
     */
    fun find(rom: Path): Found? {
        val key = fileKey(rom)
        synchronized(lock) {
            if (key in cache) return cache[key]
        }
        val found = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { find(FileLittleEndian(it)) }
        }.getOrNull()
        synchronized(lock) {
            cache[key] = found
        }
        return found
    }

    /**
     * dsperate or hack always yields null; the listed pairs get a ds result with no writes, and
     * every other pair gets null.
     */
    fun dsFind(code: String, rev: Int,
               dsperate: Boolean, hack: Boolean): Found? {
        if (dsperate || hack) return null
        val needsPatch = when {
            code == "CPUE" && rev == 1 -> true
            rev == 0 && code in setOf("IPKE", "IPGE", "IRBO", "IRAO", "IREO", "IRDO") -> true
            else -> false
        }
        if (needsPatch) return Found(0, emptyList(), ds = true)
        if ((code to rev) in GEN4_OTHER_CARTS) return Found(0, emptyList(), ds = true)
        return null
    }

    fun find(rom: LittleEndianReader, at: Int? = null): Found? {
        val start = getexp(rom, at) ?: return if (at == null) findNewer(rom) else null
        if (start + BODY > rom.limit()) return null

        val sentPokes = literal(rom, start + (if (matches(rom, start, GETEXP_RS)) SENT_POKES_LDR_RS
                                              else SENT_POKES_LDR))
        // The flags must sit in EWRAM.
        if (sentPokes !in 0x02000000L until 0x02040000L) return null

        // The callee of the first "movs r1, #7; bl ..." in the function body.
        val callee = (0 until BODY - 6 step 2).firstNotNullOfOrNull { o ->
            val p = start + o
            // Stopping six bytes short of BODY keeps the four-byte bl read after a match inside
            // the body.
            if (rom.getShort(p).toInt() and 0xFFFF == 0x2107) blTarget(rom, p + 2) else null
        } ?: return null

        // The two calls to that same callee that follow "... 0x1c; adds r1, r5, #0" get replaced by no-ops.
        val sites = (0 until BODY - 8 step 2).filter { o ->
            val p = start + o
            rom.get(p + 1).toInt() and 0xFF == 0x1c &&
                rom.getShort(p + 2).toInt() and 0xFFFF == 0x1c29 &&
                blTarget(rom, p + 4) == callee
        }
        // Only the high byte at p+1 is compared, and exactly two matching sites are required.
        if (sites.size != 2) return null
        val writes = sites.map { o ->
            val p = start + o + 4
            // Addressed as file offset plus ROM_BASE, keeping the four original bl bytes alongside
            // the no-op replacement.
            InstantText.Write(p + ROM_BASE, ByteArray(4) { rom.get(p + it) }, NOP2)
        }
        return Found(sentPokes, writes)
    }

    internal fun getexp(rom: LittleEndianReader, at: Int? = null): Int? {
        val offsets = mutableListOf<Int>().apply {
            if (at == null) {
                var r = 0
                while (r + GETEXP.size <= rom.limit()) {
                    if (rom.get(r) == 0xF0.toByte() && rom.get(r + 1) == 0xB5.toByte() &&
                        (matches(rom, r, GETEXP) || matches(rom, r, GETEXP_RS))
                    ) add(r)
                    r += 4
                }
            } else if (at % 4 == 0 &&
                (matches(rom, at, GETEXP) || matches(rom, at, GETEXP_RS))
            ) add(at)
        }
        val start = offsets.singleOrNull() ?: return null

        // The function is only accepted if a Thumb pointer to it sits in a table that is itself referenced.
        val target = start + 0x08000001
        val pointers = HashSet<Int>()
        var r = 0
        while (r + 4 <= rom.limit()) {
            // Each word equal to target at r records r + ROM_BASE - 0x8c, so r 0x100 records
            // 0x08000074; the second pass accepts if any word equals a recorded value.
            if (rom.getInt(r) == target && r >= 0x8c) pointers += (r + ROM_BASE - 0x8c).toInt()
            r += 4
        }
        if (pointers.isEmpty()) return null
        r = 0
        while (r + 4 <= rom.limit()) {
            if (rom.getInt(r) in pointers) return start
            r += 4
        }

        return null
    }

    internal fun findNewer(rom: LittleEndianReader): Found? {
        var sentPokes = 0L
        val end = rom.limit() and 3.inv()
        scan@ for (r in 8..end - 8 step 2) {
            val narrow = rom.getShort(r).toInt() and 0xFFFF
            // A candidate halfword matches 0x0FC0 in its top ten bits with the same register in
            // bits 0-2 and 3-5, and one of the three halfwords before it must match 0x780 under
            // mask 0xFFC7 with that register.
            if (narrow and 0xFFC0 != 0x0FC0) continue
            val reg = narrow and 7
            if ((narrow shr 3) and 7 != reg) continue
            if ((1..3).none { rom.getShort(r - 2 * it).toInt() and 0xFFC7 == (reg or 0x780) }) {
                continue
            }

            for (i in 1 until 4) {
                val o = r + 2 * i
                val w = rom.getShort(o).toInt() and 0xFFFF
                // Of the next three halfwords, the first with these masked top bits is used; its
                // 3-bit fields at bits 3 and 6 must include reg, and base becomes the other field.
                if (w and 0xFE00 != 0x5C00) continue
                // The register used alongside the one found above.
                var base = (w shr 3) and 7
                val other = (w shr 6) and 7
                if (other != reg) {
                    if (base != reg) break
                    base = other
                }
                // Look back for a pc-relative load into that register.
                for (p in r - 8 until o step 2) {
                    val t = rom.getShort(p).toInt() and 0xFFFF
                    if (t and 0xF800 != 0x4800 || (t shr 8) and 7 != base) continue
                    // Same rule as literal: p 0x102 with immediate 3 reads the word at 0x104 + 12
                    // = 0x110.
                    val lit = ((p + 4) and 3.inv()) + (t and 0xFF) * 4
                    if (lit + 4 > end) continue
                    val addr = rom.getInt(lit).toLong() and 0xFFFFFFFFL
                    if (addr in 0x02000000L until 0x0203FFFFL) {
                        if (sentPokes != 0L && sentPokes != addr) return null
                        sentPokes = addr
                    }
                }
                continue@scan
            }
        }
        if (sentPokes == 0L) return null

        // The address must also appear as an aligned word at least twice in the image.
        var refs = 0
        var o = 0
        while (o + 4 <= end) {
            if ((rom.getInt(o).toLong() and 0xFFFFFFFFL) == sentPokes) refs++
            o += 4
        }
        return if (refs >= 2) Found(sentPokes, emptyList(), gameDivides = true) else null
    }

    /**
     * Width-1 results write only while the battle byte reads 1 or 2; f.battle overrides gbBattle,
     * and a zero address skips the write.
     */
    fun mark(f: Found, mask: Int, read: (Long, Int) -> ByteArray,
             write: (Long, ByteArray) -> Boolean, gbBattle: Long = 0L) {
        if (f.width == 1) {
            var battle = gbBattle
            if (f.battle != 0L) battle = f.battle
            if (battle == 0L) return
            val state = read(battle, 1).firstOrNull()?.let { it.toInt() and 0xFF } ?: return
            if (state != 1 && state != 2) return
        }
        val current = read(f.sentPokes, f.width)
        val b = mask.toByte()
        // Already set, as with width 2, mask 0x05 and current [05, 05], so nothing is written.
        if (current.size == f.width && current.all { it == b }) return
        // gameDivides results write only over a full-width, nonzero value whose bytes all have
        // bits 6 and 7 clear.
        if (f.gameDivides) {
            var bits = 0
            for (x in current) bits = bits or (x.toInt() and 0xFF)
            if (current.size != f.width || bits == 0 || bits and 0xC0 != 0) return
        }
        write(f.sentPokes, ByteArray(f.width) { b })
    }

    /**
     * Bit i marks slot i as a non-egg whose species and hp are both above zero, so egg, live,
     * fainted gives 2.
     */
    fun maskOf(party: List<MonView>): Int {
        var mask = 0
        for ((i, mon) in party.take(6).withIndex()) {
            if (!mon.isEgg && mon.species > 0 && mon.hp > 0) mask = mask or (1 shl i)
        }
        return mask
    }

    private fun matches(rom: LittleEndianReader, r: Int, s: IntArray) =
        r >= 0 && r + s.size <= rom.limit() &&
            s.withIndex().all { (i, b) -> b == ANY || (rom.get(r + i).toInt() and 0xFF) == b }

    // Value of the literal loaded by the Thumb "ldr rX, [pc, #imm]" at p.
    private fun literal(rom: LittleEndianReader, p: Int): Long {
        val at = (p + 4) and 3.inv()
        return rom.getInt(at + ((rom.getShort(p).toInt() and 0xFF) shl 2)).toLong() and 0xFFFFFFFFL
    }

    // Target offset of the Thumb "bl" pair at p, or null if there is none.
    private fun blTarget(rom: LittleEndianReader, p: Int): Int? {
        // The sign-extended 11-bit high part shifted by 12 and the low part shifted by 1 are added
        // to p + 4, so hi 0xF000 and lo 0xF801 at 0x100 give 0x106.
        val hi = rom.getShort(p).toInt() and 0xFFFF
        val lo = rom.getShort(p + 2).toInt() and 0xFFFF
        if (hi and 0xF800 != 0xF000 || lo and 0xF800 != 0xF800) return null
        val v = hi and 0x7FF
        return p + 4 + ((if (hi and 0x400 != 0) v - 0x800 else v) shl 12) + ((lo and 0x7FF) shl 1)
    }

    // Hex byte pattern; "??" matches any byte.
    private fun sig(s: String) = IntArray(s.length / 2) {
        val b = s.substring(it * 2, it * 2 + 2)
        if (b == "??") ANY else b.toInt(16)
    }

    /**
     * of falls back to OFF for unknown ids, and effective turns MODERN into FULL when
     * modernSupported is false.
     */
    enum class Mode(val id: Int, val label: String) {
        OFF(0, tk("OFF")),
        SPLIT(1, tk("SPLIT")),
        FULL(2, tk("FULL EXP")),
        MODERN(3, tk("MODERN"));

        fun effective(modernSupported: Boolean): Mode =
            if (this == MODERN && !modernSupported) FULL else this

        companion object {
            fun of(id: Int): Mode = entries.firstOrNull { it.id == id } ?: OFF
        }
    }
}
