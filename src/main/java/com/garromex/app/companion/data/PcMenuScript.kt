/*
 * Turns a ROM image into a relocatable menu script. forGame reads the first 4 MiB of ROM, find
 * locates the menu reached from the special's call site, and build copies that menu from the
 * returned offset. build returns null if the walk leaves the image, meets an opcode missing from
 * LENGTHS, finds other than one exit, or grows past MAX_SIZE. The last result, null included, is
 * kept together with the PcFns it was made for, so a repeat call with an equal value reads
 * nothing.
 */
package com.garromex.app.companion.data

/**
 * Builds a copy of the PC's opening menu script from the game's own ROM. It finds the menu that is
 * reached after the given special, copies every branch up to the single greeting exit, relocates the
 * jump targets to [RAM], starts the copy with lockall and blanks the exit's special call.
 */
object PcMenuScript {
    private const val ROM = 0x0800_0000L
    const val RAM = 0x0203_FD00L
    private const val SCAN_BYTES = 4 * 1024 * 1024
    private const val LOCKALL = 0x69
    private const val WAITMESSAGE = 0x66
    private const val RELEASEALL = 0x6B
    private const val END = 0x02
    private const val RETURN = 0x03
    private const val GOTO = 0x05
    private const val GOTO_IF = 0x06
    private const val SETVAR = 0x16
    private const val MESSAGE = 0x67
    private const val PLAYSE = 0x2F
    private const val SPECIAL = 0x25
    private const val MAX_SIZE = 752

    // Script command widths in bytes, opcode included.
    private val LENGTHS = mapOf(
        0x00 to 1, 0x02 to 1, 0x03 to 1, 0x04 to 5, 0x05 to 5, 0x06 to 6, 0x07 to 6, 0x09 to 2,
        0x0F to 6, 0x16 to 5, 0x19 to 5, 0x21 to 5, 0x25 to 3, 0x27 to 1, 0x29 to 3, 0x2A to 3,
        0x2B to 3, 0x2F to 3, 0x66 to 1, 0x67 to 5, 0x68 to 1, 0x69 to 1, 0x6B to 1,
    )

    private var cached: ByteArray? = null
    private var cachedFor: PcFns? = null

    /**
     * Matches each special opcode followed by the id in little-endian order, then steps through up
     * to eight commands from there. The first goto whose target passes isMenu gives the result, as
     * a ROM offset. Some commands leave c unchanged, so the remaining steps make no progress for
     * that match: a goto to a non-menu, an unknown opcode, end or return, or a command near the
     * image's end.
     */
    fun find(rom: ByteArray, special: Int): Int {
        val lo = (special and 0xFF).toByte()
        val hi = (special shr 8).toByte()
        for (i in 0 until rom.size - 2) {
            if (rom[i] != 0x25.toByte() || rom[i + 1] != lo || rom[i + 2] != hi) continue
            var c = i
            repeat(8) {
                val op = rom.u8(c)
                val len = LENGTHS[op] ?: return@repeat
                if (op == GOTO) {
                    val target = rom.romOffset(c + 1)
                    if (isMenu(rom, target)) return target
                } else if (op == END || op == RETURN) {
                    return@repeat
                } else if (c + len < rom.size - 8) {
                    c += len
                }
            }
        }
        return -1
    }

    fun build(rom: ByteArray, menu: Int, ram: Long = RAM): ByteArray? {
        // Maps each region's start to its exclusive end, in discovery order, which is also the
        // order of the output layout.
        val regions = linkedMapOf<Int, Int>()
        val pending = ArrayDeque<Int>()
        val dead = mutableSetOf<Int>()
        pending.add(menu)
        while (pending.isNotEmpty()) {
            val start = pending.removeFirst()
            if (start in regions || start in dead) continue
            // Also catches romOffset's -1 for pointers outside the image.
            if (start !in rom.indices || start >= rom.size - 8) return null
            if (isExit(rom, start)) {
                dead += start
                continue
            }
            var c = start
            while (true) {
                val op = rom.u8(c)
                val len = LENGTHS[op] ?: return null
                when (op) {
                    GOTO, GOTO_IF -> pending.add(rom.romOffset(c + if (op == GOTO) 1 else 2))
                }
                c += len
                if (c >= rom.size - 8) return null
                // A region ends after its first end, return or goto, inclusive; goto_if falls
                // through to the next command.
                if (op == END || op == RETURN || op == GOTO) {
                    regions[start] = c
                    break
                }
            }
        }
        // Every path must leave through one shared exit; finding none or several fails.
        if (dead.size != 1) return null
        val exit = dead.first()
        var unlockExit = exit
        while (rom.u8(unlockExit) != RELEASEALL) unlockExit += LENGTHS.getValue(rom.u8(unlockExit))
        // Steps past releaseall and the end byte that isExit checked after it.
        unlockExit += 2

        val newStarts = hashMapOf<Int, Int>()
        // Offset 0 holds lockall. For example, regions of 20 and 30 bytes start at 1 and 21, and
        // the exit at 51.
        var offset = 1
        regions.forEach { (start, end) ->
            newStarts[start] = offset
            offset += end - start
        }
        newStarts[exit] = offset
        offset += unlockExit - exit
        if (offset > MAX_SIZE) return null

        val out = ByteArray(offset)
        out[0] = LOCKALL.toByte()
        regions.forEach { (oldStart, oldEnd) ->
            val start = newStarts.getValue(oldStart)
            rom.copyInto(out, start, oldStart, oldEnd)
            var c = oldStart
            while (c < oldEnd) {
                val op = rom.u8(c)
                if (op == GOTO || op == GOTO_IF) {
                    val operand = c + if (op == GOTO) 1 else 2
                    // Every target was queued, so it is either a region start or the exit and has
                    // a new start. The absolute RAM address is written back little-endian.
                    val target = ram + newStarts.getValue(rom.romOffset(operand))
                    repeat(4) { out[start + operand - oldStart + it] = (target shr (8 * it)).toByte() }
                }
                c += LENGTHS.getValue(op)
            }
        }
        val start = newStarts.getValue(exit)
        rom.copyInto(out, start, exit, unlockExit)
        var q = exit
        while (rom.u8(q) != SPECIAL) {
            if (rom.u8(q) == RELEASEALL) return null
            q += LENGTHS.getValue(rom.u8(q))
        }
        // Replaces the exit's 3-byte special call with zeros, which LENGTHS reads as three 1-byte
        // commands.
        out.fill(0, start + q - exit, start + q - exit + 3)
        return out
    }

    fun forGame(pc: PcFns, read: (Long, Int) -> ByteArray): ByteArray? {
        // A null result is cached too, so a game that failed is not scanned again.
        if (cachedFor == pc) return cached
        val rom = ByteArray(SCAN_BYTES)
        var off = 0
        while (off < rom.size) {
            // Fills the 4 MiB buffer with 64 reads of 64 KiB each.
            read(ROM + off, 0x10000).copyInto(rom, off)
            off += 0x10000
        }
        val at = find(rom, pc.special)
        cached = if (at < 0) null else build(rom, at)
        cachedFor = pc
        return cached
    }

    /**
     * A 5-byte message directly followed by waitmessage and a special call.
     */
    private fun isMenu(rom: ByteArray, at: Int): Boolean = at in 0 until rom.size - 8 &&
        rom.u8(at) == MESSAGE && rom.u8(at + 5) == WAITMESSAGE && rom.u8(at + 6) == SPECIAL

    // True when the script at [at] runs only setvar/playse/special commands (within 24 bytes)
    // before a releaseall that is followed by end.
    private fun isExit(rom: ByteArray, at: Int): Boolean {
        var c = at
        while (c - at < 24) {
            // Keeps the look-ahead at c + 1 inside the image.
            if (c + 1 >= rom.size) return false
            when (val op = rom.u8(c)) {
                RELEASEALL -> return rom.u8(c + 1) == END
                SETVAR, PLAYSE, SPECIAL -> c += LENGTHS.getValue(op)
                else -> return false
            }
        }
        return false
    }

    private fun ByteArray.u8(offset: Int) = this[offset].toInt() and 0xFF
    /**
     * Decodes a little-endian pointer and maps it into the image, e.g. 0x08123456 to 0x123456;
     * anything outside the image gives -1.
     */
    private fun ByteArray.romOffset(offset: Int) = (0..3).fold(0L) { acc, i ->
        acc or (u8(offset + i).toLong() shl (8 * i))
    }.let { if (it in ROM until ROM + size) (it - ROM).toInt() else -1 }
}
