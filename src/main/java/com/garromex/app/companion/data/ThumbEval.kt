package com.garromex.app.companion.data

/**
 * A minimal Thumb interpreter, for running one routine of the game's ROM and reading back its result.
 *
 * This is not a general emulator. It implements only the common Thumb instructions (loads, stores,
 * shifts, ALU ops, branches, calls) against the game's memory as read through [MemoryReader]: ROM is
 * read in cached pages, EWRAM and IWRAM byte by byte. Every write lands in a private overlay, so the
 * game itself is never touched. Routines listed in [calls] are run natively instead of interpreted.
 * If a routine ever reaches an instruction or address this interpreter doesn't know, it stops and
 * says so ([failure]) rather than guessing.
 */
class ThumbEval(
    private val mem: MemoryReader,
    private val calls: Map<Long, (IntArray) -> Int>,
    private val maxSteps: Int = 50_000,
) {
    private val registers = IntArray(16)
    private var negative = false
    private var zero = false
    private var carry = false
    private var overflow = false

    // Everything the routine writes; reads see it before the game's memory.
    private val overlay = HashMap<Long, Byte>()
    // ROM pages already read, keyed by page address.
    private val romCache = HashMap<Long, ByteArray>()

    var failure: String? = null
        private set

    /** Call the routine at [fn] with up to four register arguments; return r0 when it returns, or null. */
    fun call(fn: Long, vararg args: Int): Int? {
        // Registers start from zero on every call. The overlay is not cleared, so earlier writes
        // stay visible.
        registers.fill(0)
        args.forEachIndexed { i, a -> registers[i] = a }
        registers[13] = STACK_TOP.toInt()           // a stack, growing down, in the scratch region
        // Both a routine's own return and a native call's return clear bit 0, so either lands
        // exactly on RETURN.
        registers[14] = (RETURN + 1).toInt()        // LR = RETURN (bit0 marks Thumb)
        // Bit 0 of [fn] is dropped, so a Thumb-tagged address works too.
        registers[PC] = (fn and 1L.inv()).toInt()

        repeat(maxSteps) {
            val pc = addr(registers[PC])
            // RETURN is checked before [calls], so reaching it always ends the call with r0.
            if (pc == RETURN) return registers[0]
            calls[pc]?.let { fake ->                 // a routine we run natively, not interpret
                registers[0] = fake(intArrayOf(registers[0], registers[1], registers[2], registers[3]))
                // A native routine returns straight to LR, with the Thumb bit cleared.
                registers[PC] = registers[LR] and 1.inv()
            } ?: run {
                if (!step()) {
                    failure = "stopped at 0x${pc.toString(16)} (op 0x${(read16(pc) ?: -1).toString(16)})"
                    return null
                }
            }
        }
        // The step limit stops routines that loop or never return.
        failure = "over $maxSteps steps"
        return null
    }

    // ── Memory. Writes stay in the overlay; reads fall through to scratch, EWRAM, IWRAM or ROM. ──
    fun read32(a: Long): Int? = runCatching { readWord(a) }.getOrNull()
    fun read16(a: Long): Int? = runCatching { readHalfword(a) }.getOrNull()
    fun read8(a: Long): Int? = runCatching { readByte(a) }.getOrNull()

    private fun readByte(a: Long): Int {
        val a32 = a and 0xFFFFFFFFL
        overlay[a32]?.let { return it.toInt() and 0xFF }
        // The zero-reading range runs 0x100 past STACK_TOP, so stack reads just above the initial
        // SP also read zero.
        if (a32 in SCRATCH until STACK_TOP + 0x100) return 0     // unwritten scratch reads as zero
        // Only EWRAM, IWRAM and ROM are read from the game.
        if (a32 !in 0x02000000L until 0x02040000L && a32 !in 0x03000000L until 0x03008000L &&
            a32 !in 0x08000000L until 0x0A000000L
        ) throw Unreadable("can't read 0x" + a32.toString(16))
        if (a32 >= 0x08000000L) {
            // ROM is read a 4 KiB page at a time and cached.
            val page = romCache.getOrPut(a and 0xFFFFF000) { mem.readCoreMemory(a and 0xFFFFF000, 0x1000) }
            return page[(a32 - (a and 0xFFFFF000)).toInt()].toInt() and 0xFF
        }
        return mem.readCoreMemory(a32, 1)[0].toInt() and 0xFF
    }
    /**
     * Little-endian: bytes 0x34, 0x12 read as 0x1234.
     */
    private fun readHalfword(a: Long): Int = readByte(a) or (readByte(a + 1) shl 8)
    private fun readWord(a: Long): Int = readHalfword(a) or (readHalfword(a + 2) shl 16)

    /**
     * Any address is accepted, ROM included, because writes only reach the overlay.
     */
    private fun writeByte(a: Long, v: Int) { overlay[a and 0xFFFFFFFFL] = v.toByte() }
    private fun writeHalfword(a: Long, v: Int) { writeByte(a, v); writeByte(a + 1, v shr 8) }
    private fun writeWord(a: Long, v: Int) { writeHalfword(a, v); writeHalfword(a + 2, v shr 16) }

    // ── Flags & arithmetic (ARM semantics). ───────────
    private fun nz(r: Int) { negative = r < 0; zero = r == 0 }
    private fun add(a: Int, b: Int, cin: Int = 0): Int {
        // Summing in 33 unsigned bits exposes the carry-out; 0xFFFFFFFF + 1 gives 0 with carry
        // set.
        val u = (a.toLong().toULong() and 0xFFFFFFFFUL) + (b.toLong().toULong() and 0xFFFFFFFFUL) + cin.toULong()
        val r = u.toInt()
        carry = u > 0xFFFFFFFFUL
        // Overflow means both operands share a sign the result lacks; 0x7FFFFFFF + 1 sets it and
        // leaves carry clear.
        overflow = (((a xor r) and (b xor r))) < 0
        nz(r); return r
    }
    /**
     * a - b is computed as a + ~b + 1, so carry means "no borrow": 5 - 3 sets it, 3 - 5 clears it.
     */
    private fun sub(a: Int, b: Int, cin: Int = 1): Int = add(a, b.inv(), cin)

    private fun cond(c: Int): Boolean = when (c) {
        0 -> zero; 1 -> !zero
        2 -> carry; 3 -> !carry
        4 -> negative; 5 -> !negative
        6 -> overflow; 7 -> !overflow
        8 -> carry && !zero; 9 -> !(carry && !zero)
        10 -> negative == overflow; 11 -> negative != overflow
        12 -> !zero && negative == overflow; 13 -> !(!zero && negative == overflow)
        else -> true
    }

    // ── Execute one Thumb instruction. Returns false on anything unknown or unreadable. ──
    private fun step(): Boolean = try { exec() } catch (e: Unreadable) { failure = e.message; false }

    // Reaching an address not backed by scratch, EWRAM, IWRAM or ROM stops the call the same graceful way.
    private class Unreadable(msg: String) : Exception(msg)

    private fun exec(): Boolean {
        val pc = addr(registers[PC])
        val op = readHalfword(pc)
        registers[PC] = (pc + 2).toInt()
        /**
         * Instructions see PC two halfwords ahead, so one at 0x08000100 reads PC as 0x08000104.
         */
        val p = (pc + 4).toInt()                       // the value PC reads as
        val top5 = op ushr 11; val top6 = op ushr 10

        when {
            top5 == 0x03 -> {                          // add/sub register or 3-bit immediate
                val rd = op and 7; val rs = (op ushr 3) and 7
                val o = if (op and (1 shl 10) != 0) (op ushr 6) and 7 else registers[(op ushr 6) and 7]
                registers[rd] = if (op and (1 shl 9) != 0) sub(registers[rs], o) else add(registers[rs], o)
            }
            top5 shr 2 == 0 -> {                       // LSL/LSR/ASR (immediate)
                val rd = op and 7; val imm = (op ushr 6) and 31
                val rs = registers[(op ushr 3) and 7]
                when (top5 and 3) {
                    // A shift of 0 leaves carry unchanged.
                    0 -> { if (imm != 0) carry = ((rs shr (32 - imm)) and 1) != 0; registers[rd] = rs shl imm }
                    // An immediate of 0 encodes a shift by 32, so the result is 0 and carry takes
                    // bit 31.
                    1 -> { val s = if (imm == 0) 32 else imm; carry = ((rs.toLong() and 0xFFFFFFFFL) shr (s - 1)) and 1L != 0L; registers[rd] = if (imm == 0) 0 else rs ushr imm }
                    else -> { val s = if (imm == 0) 32 else imm; carry = ((rs shr (minOf(s, 32) - 1)) and 1) != 0; registers[rd] = if (s == 32) rs shr 31 else rs shr s }
                }
                nz(registers[rd])
            }
            top5 shr 2 == 1 -> {                       // MOV/CMP/ADD/SUB immediate
                val rd = (op ushr 8) and 7; val imm = op and 0xFF
                when (top5 and 3) {
                    0 -> { registers[rd] = imm; nz(imm) }
                    // CMP keeps only the flags and discards the result.
                    1 -> sub(registers[rd], imm)
                    2 -> registers[rd] = add(registers[rd], imm)
                    else -> registers[rd] = sub(registers[rd], imm)
                }
            }
            top6 == 0x10 -> {                          // ALU
                val rd = op and 7; val d = registers[rd]; val s = registers[(op ushr 3) and 7]
                val shim = s and 0xFF
                when ((op ushr 6) and 0xF) {
                    0x0 -> { registers[rd] = d and s; nz(registers[rd]) }       // AND
                    0x1 -> { registers[rd] = d xor s; nz(registers[rd]) }       // EOR
                    // Register shifts use only the low byte of rs. Amounts of 32 or more give 0,
                    // and carry is updated only for amounts 1 to 32.
                    0x2 -> { registers[rd] = if (shim >= 32) 0 else d shl shim; if (shim in 1..32) carry = (((d.toLong() shl shim) shr 32) and 1L) != 0L; nz(registers[rd]) }
                    0x3 -> { registers[rd] = if (shim >= 32) 0 else d ushr shim; if (shim in 1..32) carry = ((d.toLong() and 0xFFFFFFFFL shr (shim - 1)) and 1L) != 0L; nz(registers[rd]) }
                    0x4 -> { val b=(s and 0xFF); registers[rd]=if(b>=32) (if(d<0)-1 else 0) else d shr b; if(b>0) carry=((d shr (minOf(b,32)-1))and 1)!=0; nz(registers[rd]) }
                    0x5 -> registers[rd] = add(d, s, if (carry) 1 else 0)
                    0x6 -> registers[rd] = sub(d, s, if (carry) 1 else 0)
                    // Rotation uses the amount modulo 32.
                    0x7 -> { val b=s and 31; registers[rd]= if(b==0) d else (d ushr b) or (d shl (32-b)); if (shim != 0) carry = registers[rd] < 0; nz(registers[rd]) }
                    0x8 -> nz(d and s)                                          // TST
                    0x9 -> registers[rd] = sub(0, s)                            // NEG
                    0xA -> sub(d, s)                                            // CMP
                    0xB -> add(d, s)                                            // CMN
                    0xC -> { registers[rd] = d or s; nz(registers[rd]) }        // ORR
                    0xD -> { registers[rd] = d * s; nz(registers[rd]) }         // MUL
                    0xE -> { registers[rd] = d and s.inv(); nz(registers[rd]) } // BIC
                    0xF -> { registers[rd] = s.inv(); nz(registers[rd]) }       // MVN
                }
            }
            top6 == 0x11 -> {                          // high-register ops / BX
                // Bit 7 extends rd to r8..r15; masking with 0xF keeps bit 6 as the high bit of rs.
                val rd = (op and 7) or ((op ushr 4) and 8); val rs = (op ushr 3) and 0xF
                val v = if (rs == 15) p else registers[rs]
                when ((op ushr 8) and 3) {
                    0 -> { registers[rd] = (if (rd == 15) p else registers[rd]) + v; if (rd == 15) registers[PC] = registers[PC] and 1.inv() }            // ADD hi
                    1 -> sub(if (rd == 15) p else registers[rd], v)                                  // CMP hi
                    2 -> { registers[rd] = v; if (rd == 15) registers[PC] = registers[PC] and 1.inv() } // MOV hi
                    else -> if ((v and 1) != 0) registers[PC] = v and 1.inv() else return false      // BX (ARM ⇒ unsupported)
                }
            }
            // The base is PC rounded down to a word. At pc 0x08000102, p is 0x08000106, the base
            // is 0x08000104, and imm 2 reads 0x0800010C.
            top5 == 0x09 -> registers[(op ushr 8) and 7] = readWord((p.toLong() and (-4L)) + (op and 0xFF) * 4)   // LDR Rd,[PC,#]
            op ushr 12 == 0x8 -> {                                                                   // LDRH/STRH [Rb,#imm]
                // The offset counts halfwords.
                val rd = op and 7; val t = addr(registers[(op ushr 3) and 7] + ((op ushr 6) and 31) * 2)
                if (op and (1 shl 11) != 0) registers[rd] = readHalfword(t) else writeHalfword(t, registers[rd])
            }
            op ushr 12 == 0x5 -> {                     // load/store with register offset
                val ro = registers[(op ushr 6) and 7]; val t = addr(registers[(op ushr 3) and 7] + ro)
                when ((op ushr 9) and 7) {
                    0 -> writeWord(t, registers[op and 7])
                    1 -> writeHalfword(t, registers[op and 7])
                    2 -> writeByte(t, registers[op and 7])
                    // Signed byte load, sign-extended to 32 bits.
                    3 -> registers[op and 7] = readByte(t).toByte().toInt()
                    4 -> registers[op and 7] = readWord(t)
                    5 -> registers[op and 7] = readHalfword(t)
                    6 -> registers[op and 7] = readByte(t)
                    // Signed halfword load, sign-extended to 32 bits.
                    7 -> registers[op and 7] = readHalfword(t).toShort().toInt()
                }
            }
            top5 shr 2 == 3 -> {                       // STR/LDR/STRB/LDRB imm
                val rd = op and 7; val b = (op ushr 12) and 1
                // Byte offsets are unscaled and word offsets count words.
                val off = ((op ushr 6) and 31) * if (b != 0) 1 else 4
                val t = addr(registers[(op ushr 3) and 7] + off)
                if (op and (1 shl 11) != 0) registers[rd] = if (b != 0) readByte(t) else readWord(t)
                else if (b != 0) writeByte(t, registers[rd]) else writeWord(t, registers[rd])
            }
            op ushr 12 == 0x9 -> {                     // STR/LDR SP-relative
                val rd = (op ushr 8) and 7; val t = addr(registers[SP] + (op and 0xFF) * 4)
                if (op and (1 shl 11) != 0) registers[rd] = readWord(t) else writeWord(t, registers[rd])
            }
            op ushr 12 == 0xA -> {                     // ADD Rd,PC/SP,#
                val rd = (op ushr 8) and 7; val imm = (op and 0xFF) * 4
                registers[rd] = if (op and (1 shl 11) != 0) registers[SP] + imm else ((p.toLong() and (-4L)) + imm).toInt()
            }
            (op ushr 8) == 0xB0 -> {                   // ADD/SUB SP,#imm
                val imm = (op and 0x7F) * 4; registers[SP] += if (op and (1 shl 7) != 0) -imm else imm
            }
            (op ushr 9) == 0x5A -> {                   // PUSH {rlist[,LR]}
                val n = op and 0xFF; val lr = (op and (1 shl 8)) != 0
                // SP drops by the whole list first, then registers fill upward with LR last. PUSH
                // {r4,r5,LR} moves SP down 12 and puts r4 at SP, r5 at SP+4 and LR at SP+8.
                var a = registers[SP] - (Integer.bitCount(n) + if (lr) 1 else 0) * 4; registers[SP] = a
                for (i in 0..7) if (n and (1 shl i) != 0) { writeWord(addr(a), registers[i]); a += 4 }
                if (lr) writeWord(addr(a), registers[LR])
            }
            (op ushr 9) == 0x5E -> {                   // POP {rlist[,PC]}
                val n = op and 0xFF; var a = registers[SP]
                for (i in 0..7) if (n and (1 shl i) != 0) { registers[i] = readWord(addr(a)); a += 4 }
                if (op and (1 shl 8) != 0) { val lo = readWord(addr(a)); a += 4
                    // A popped PC without the Thumb bit would switch to ARM, which isn't
                    // interpreted, so the call stops.
                    if ((lo and 1) != 0) registers[PC] = lo and 1.inv() else return false }
                registers[SP] = a
            }
            op ushr 12 == 0xC -> {                     // STMIA/LDMIA
                val rb = (op ushr 8) and 7; var a = registers[rb]; val n = op and 0xFF
                for (i in 0..7) if (n and (1 shl i) != 0) {
                    if (op and (1 shl 11) != 0) registers[i] = readWord(addr(a)) else writeWord(addr(a), registers[i]); a += 4
                }
                // Writeback happens on stores, or on loads whose list omits the base; otherwise
                // the loaded value stays in the base.
                if (op and (1 shl 11) == 0 || n and (1 shl rb) == 0) registers[rb] = a
            }
            op ushr 12 == 0xD -> {                     // conditional branch
                val c = (op ushr 8) and 0xF
                // Codes 0xE and 0xF are not branches here, so they stop the call.
                if (c >= 0xE) return false
                // The 8-bit offset is signed and counts halfwords.
                if (cond(c)) registers[PC] = p + ((op and 0xFF).toByte().toInt() shl 1)
            }
            // The 11-bit offset is sign-extended and doubled, so 0x7FF branches to p - 2.
            top5 == 0x1C -> registers[PC] = p + ((op and 0x7FF) shl 21 shr 20)          // B
            top5 == 0x1E -> {                           // BL (two halfwords)
                val lo = readHalfword(pc + 2)
                if (lo ushr 11 != 0x1F) return false
                // The first halfword holds offset bits 22..12 and the second bits 11..1; shl 21
                // shr 9 sign-extends the high part into place. LR gets pc + 4, the instruction
                // after both halfwords, tagged Thumb.
                registers[LR] = p or 1; registers[PC] = p + (((op and 0x7FF) shl 21 shr 9) or ((lo and 0x7FF) shl 1))
            }
            else -> return false                       // anything else is unsupported
        }
        return true
    }

    /**
     * Turns a register's signed Int into its unsigned 32-bit address.
     */
    private fun addr(v: Int): Long = v.toLong() and 0xFFFFFFFFL

    companion object {
        const val SCRATCH = 0x0F000000L        // a region of our own that reads as zero; holds the stack
        private const val STACK_TOP = 0x0F010000L
        /**
         * RETURN lies inside the scratch region, where no game code is read.
         */
        private const val RETURN = 0x0F0FFFF0L // when PC reaches this, the call has returned
        private const val SP = 13
        private const val LR = 14
        private const val PC = 15
    }
}
