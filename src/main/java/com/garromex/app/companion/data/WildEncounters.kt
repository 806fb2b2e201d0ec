/*
 * Scans a ROM image for a Thumb routine that reads one EWRAM byte and compares it with 1, and
 * returns that EWRAM address, or 0 when no single answer is found. It tries two fixed halfword
 * shapes first. For a BPR header it then tries a short load-and-compare test against one fixed
 * address. Last, it accepts a looser structural match only if that match is unique. The Path
 * overload caches results per file under a lock, and Gate builds a byte patch for a given address.
 */
package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/** Locates the wild-encounter routine's state address in FR/LG and Emerald ROMs. */
object WildEncounters {

    // Shape markers: any halfword that isn't a literal opcode value.
    private const val LDR = -1
    private const val FFFF = -2
    private const val B = -3
    private const val BL1 = -4
    private const val BL2 = -5

    private const val FIRERED_SWITCH = 0x020386DCL

    val STEPS = listOf(100, 75, 50, 25, 0)

    /**
     * Negative entries are wildcards that no unsigned halfword can equal. The fixed triple 30720,
     * 10241, 53504 sits at index 8, so a hit at scan offset i puts the shape start at i - 16.
     */
    private val FIRERED = intArrayOf(
        46576, 17991, 46208, 7174, 1033, 3087, 18104, LDR, 30720, 10241, 53504, B, BL1, BL2, 1024, 3076, FFFF,
    )
    /**
     * Here the same triple sits at index 11, which gives a start of i - 22.
     */
    private val EMERALD = intArrayOf(
        46576, 17999, 17990, 46272, 1024, 3078, 18097, 1033, 3087, 18104, LDR, 30720, 10241, 53504, B, BL1, BL2,
        1024, 3077, FFFF,
    )

    /**
     * Keyed by fileKey. A failed read is stored as 0 too, so it is not retried for that key.
     */
    private val cache = HashMap<String, Long>()
    private val lock = Any()

    /** Cached per file; 0 when nothing is found or the file can't be read. */
    fun find(rom: Path): Long {
        val key = fileKey(rom)
        // The lock covers only map access, so two callers with the same key may both scan, and the
        // later store wins.
        synchronized(lock) { cache[key]?.let { return it } }
        val found = runCatching {
            FileSystem.SYSTEM.openReadOnly(rom).use { find(FileLittleEndian(it)) }
        }.getOrDefault(0L)
        synchronized(lock) { cache[key] = found }
        return found
    }

    fun find(rom: LittleEndianReader): Long {
        val limit = rom.limit()
        // Game code "BPR" in the cartridge header.
        val fireRed = limit >= 176 && ByteArray(3) { rom.get(172 + it) }.asciiString() == "BPR"
        val found = HashSet<Long>()
        var cfru = false
        var i = 0
        while (i + 6 <= limit) {
            if (u16(rom, i) == 30720 && u16(rom, i + 2) == 10241 && u16(rom, i + 4) == 53504) {
                matchAt(rom, i - 16, FIRERED)?.let { return it }
                matchAt(rom, i - 22, EMERALD)?.let { return it }
            }
            // Once cfru is true this check stops running, and it only fires where the PC-relative
            // ldr loads FIRERED_SWITCH.
            if (fireRed && !cfru && (u16(rom, i) shr 11) == 9 && pool(rom, i) == FIRERED_SWITCH) {
                cfru = cfruRead(rom, i)
            }
            // Collection stops after two distinct addresses, since any count above one already
            // yields 0.
            if (found.size < 2 && (u16(rom, i) shr 11) == 9) {
                gccRead(rom, i)?.let { found.add(it) }
            }
            i += 2
        }
        // A single unambiguous compiled match is trusted; several are not.
        return if (cfru) FIRERED_SWITCH else if (found.size == 1) found.first() else 0L
    }

    fun findAt(rom: LittleEndianReader, o: Int): Long {
        matchAt(rom, o, FIRERED)?.let { return it }
        matchAt(rom, o, EMERALD)?.let { return it }
        // The loose form is checked at o itself and needs 56 bytes, as gccRead does. The pool
        // address must fall in the same EWRAM range before the short test is accepted.
        if (o >= 0 && o + 56 <= rom.limit() && (u16(rom, o) shr 11) == 9) {
            gccRead(rom, o)?.let { return it }
            val addr = pool(rom, o)
            if (addr != null && addr in 0x02000000L until 0x02040000L && cfruRead(rom, o)) return addr
        }
        return 0L
    }

    /** ldr rX,=ewram; ldrb rY,[rX]; cmp rY,#1; bne; bl/bl; ldr =0xFFFF; cmp/mov. */
    private fun gccRead(b: LittleEndianReader, o: Int): Long? {
        val addr = pool(b, o) ?: return null
        if (addr !in 0x02000000L until 0x02040000L || o + 56 > b.limit()) return null
        val reg = (u16(b, o) shr 8) and 7
        val load = u16(b, o + 2)
        // The ldrb must read through the register the ldr loaded (its bits 3-5 equal reg), and its
        // bits 0-2 name the register that holds the byte.
        if ((load and 0xFFC0) != 30720 || ((load shr 3) and 7) != reg) return null
        val value = load and 7
        // For value 2 the wanted halfword is (2 shl 8) or 0x2801 = 0x2A01. The result is a
        // halfword index relative to o, searched from 2 to 8.
        val cmp = (2..8).firstOrNull { u16(b, o + it * 2) == ((value shl 8) or 0x2801) } ?: return null
        if ((u16(b, o + cmp * 2 + 2) shr 12) != 13) return null
        // Both halves of a bl pair must appear, first with top bits 30 and then 31, starting 2 to
        // 12 halfwords after the compare.
        val bl = (cmp + 2..cmp + 12).firstOrNull {
            (u16(b, o + it * 2) shr 11) == 30 && (u16(b, o + it * 2 + 2) shr 11) == 31
        } ?: return null
        val ffff = (bl + 2..bl + 4).firstOrNull {
            (u16(b, o + it * 2) shr 11) == 9 && pool(b, o + it * 2) == 0xFFFFL
        } ?: return null
        val compared = (ffff + 1..ffff + 2).any {
            val op = u16(b, o + it * 2)
            (op and 0xFFC0) == 17024 || (op and 0xFF00) == 17664
        }
        return if (compared) addr else null
    }

    /** ldr rX,=addr followed within four halfwords by ldrb rY,[rX] and cmp rY,#1. */
    private fun cfruRead(b: LittleEndianReader, o: Int): Boolean {
        val reg = (u16(b, o) shr 8) and 7
        if (o + 10 > b.limit()) return false
        val ops = IntArray(4) { u16(b, o + 2 + it * 2) }
        val load = ops.indexOfFirst { (it and 0xFFC0) == 30720 && ((it shr 3) and 7) == reg }
        if (load < 0) return false
        val value = ops[load] and 7
        return (load + 1 until 4).any { ops[it] == ((value shl 8) or 0x2801) }
    }

    /** Matches [shape] halfword by halfword from [start]; returns the LDR's EWRAM address, or null. */
    private fun matchAt(b: LittleEndianReader, start: Int, shape: IntArray): Long? {
        if (start < 0 || shape.size * 2 + start > b.limit()) return null
        var addr = 0L
        for (i in shape.indices) {
            val at = i * 2 + start
            val op = u16(b, at)
            when (val want = shape[i]) {
                BL2 -> if ((op shr 11) != 31) return null
                BL1 -> if ((op shr 11) != 30) return null
                B -> if ((op shr 11) != 28) return null
                FFFF -> if ((op shr 8) != 72 || pool(b, at) != 0xFFFFL) return null
                LDR -> {
                    if ((op shr 8) != 72) return null
                    addr = pool(b, at) ?: return null
                    if (addr !in 0x02000000L until 0x02040000L) return null
                }
                else -> if (op != want) return null
            }
        }
        return addr
    }

    private fun u16(b: LittleEndianReader, o: Int): Int = b.getShort(o).toInt() and 0xFFFF

    /** Literal-pool word loaded by the Thumb PC-relative ldr at [o]. */
    private fun pool(b: LittleEndianReader, o: Int): Long? {
        // Word-aligns o + 4 and adds the low byte times 4. At o = 0x102 with low byte 3, at =
        // 0x104 + 12 = 0x110.
        val at = ((o + 4) and 3.inv()) + (u16(b, o) and 0xFF) * 4
        return if (at + 4 <= b.limit()) b.getInt(at).toLong() and 0xFFFFFFFFL else null
    }

    object Gate {
        val EXPECT: ByteArray = byteArrayOf(
            -16, -75, 79, 70, 70, 70, -64, -76, 0, 4, 6, 12, -79, 70, 9, 4, 15, 12, -72, 70,
        )

        // movs r0,#0; bx lr
        val RETURN_FALSE: ByteArray = byteArrayOf(0, 32, 112, 71)

        /**
         * An address of 0, the scanner's not-found value, yields no patch.
         */
        fun patch(addr: Long): InstantText.Patch? =
            if (addr == 0L) null
            else InstantText.Patch(listOf(InstantText.Write(addr, EXPECT, RETURN_FALSE)))
    }
}
