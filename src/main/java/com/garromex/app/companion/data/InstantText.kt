/*
 * Finds a routine in a Thumb ROM image that prints text one character at a time, and builds a
 * Patch that makes the text appear at once. Each Write holds a ROM_BASE-relative address, the
 * bytes expected there, and the bytes to store. find(Path) first passes the first SEARCH bytes to
 * find(LittleEndianReader), which tries the exact signatures. If that yields null, it hands the
 * whole file to findNewer. A unique signature hit selects either fontPatch, which rewrites the
 * routine body word by word, or rubyPatch, which replaces one halfword with a branch. blTarget and
 * encodeBl decode and encode BL pairs, so a moved call keeps its original target.
 */
package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * 在 ROM 里定位逐字打印文本的例程，生成让文字立即显示的补丁。
 * 先在 ROM 开头按精确签名找字库例程（[FONT]）或 ruby 的打印/延时点（RS_PRINT/RS_DELAY），
 * 都不中再用 [findNewer] 按指令形状兜底；全不中返回 null。
 */
object InstantText {
    private val ROM_BASE = 0x08000000L
    private const val NEW_CALL = 0x12     // 替换代码里 BL 指令的位置
    private const val FONT_CALL = 0x16    // 原字库例程里 BL 指令的位置
    /**
     * ANY, ANY_BL_HIGH and ANY_BL_LOW are negative, so they can never equal a real signature byte
     * in 0..0xFF.
     */
    private const val ANY = -1
    private const val MOVS_R0_0 = 0x2000
    private const val NEWER_REACH = 68    // 兜底扫描时每个候选点往后查找调用的范围
    private const val NEWER_SPAN = 768    // 最后一个副本之后继续查找调用的范围
    private const val RS_GAP = 88         // RS_DELAY 相对 RS_PRINT 的偏移
    // 字库例程签名
    private val FONT = intArrayOf(
        0x10, 0xB5, 0x04, 0x1C, 0x61, 0x79, 0x08, 0x48, 0x02, 0x68, 0x48, 0x00, 0x40, 0x18,
        0x80, 0x00, 0x80, 0x18, 0x01, 0x68, 0x20, 0x1C, ANY, ANY_BL_HIGH, ANY, ANY_BL_LOW, 0x00, 0x04,
        0x00, 0x0C, 0x02, 0x28, 0xF0, 0xD0, 0x10, 0xBC, 0x02, 0xBC, 0x08, 0x47,
    )
    // 替换后的字库例程；NEW_CALL 处的 BL 由 fontPatch 按原调用目标填入
    private val FONT_CODE = bytes(
        0x10, 0xB5, 0x04, 0x1C, 0x61, 0x79, 0x0C, 0x20, 0x41, 0x43, 0x07, 0x48, 0x00, 0x68, 0x41, 0x58,
        0x20, 0x1C, 0x00, 0x00, 0x00, 0x00, 0x41, 0x08, 0x05, 0xD2, 0xF3, 0xD1, 0x60, 0x77, 0x21, 0x68,
        0x09, 0x78, 0xF7, 0x29, 0xEE, 0xD3, 0x10, 0xBD,
    )
    private val RS_PRINT = intArrayOf(
        0x20, 0x1C, ANY, ANY_BL_HIGH, ANY, ANY_BL_LOW, 0xE0, 0x8A, 0x0A, 0x28, 0x25, 0xD8, 0x80, 0x00,
    )
    private val RS_DELAY = intArrayOf(
        0x03, 0x20, 0xE0, 0x82, 0x20, 0x1C, 0x00, 0xF0, ANY, ANY_BL_LOW, 0x60, 0x73, 0x00, 0x20,
        0x10, 0xBC, 0x02, 0xBC, 0x08, 0x47,
    )
    /**
     * findNewer returns null unless it finds 4 to 8 copies and 12 to 24 calls to patch.
     */
    private val NEWER_COPIES = 4..8
    private val NEWER_CALLS = 12..24
    /**
     * Stored little-endian, these are the halfwords 0x2001 and 0x46C0; the 4 bytes exactly
     * overwrite one BL pair.
     */
    private val YES = bytes(0x01, 0x20, 0xC0, 0x46) // movs r0, #1; nop
    private const val ANY_BL_HIGH = -2    // BL 前半字的高字节（0xF0..0xF7）
    private const val ANY_BL_LOW = -3     // BL 后半字的高字节（0xF8..0xFF）
    private const val SEARCH = 0x10000    // 签名只在 ROM 开头这一段里找

    /**
     * runCatching turns any read or indexing exception into a null result.
     */
    fun find(rom: Path): Patch? = runCatching {
        FileSystem.SYSTEM.openReadOnly(rom).use { h ->
            find(LittleEndianBytes(h.readUpTo(0, SEARCH))) ?: findNewer(FileLittleEndian(h))
        }
    }.getOrNull()

    // 兜底：按指令形状找出同一例程的若干副本，再把其中对同一目标、结果为 0 的调用改成返回 1。
    internal fun findNewer(rom: LittleEndianReader): Patch? {
        // Clearing bit 0 keeps the end even, so every halfword read stays aligned.
        val end = rom.limit() and 0x00000001.inv()
        val hits = ArrayList<Triple<Int, Int, Int>>() // 位置, 前导 ldrb 的偏移字段, 共同调用目标
        // Scanning starts at 6 because the test reads back to p - 6. The 76-byte margin covers the
        // inner scan, whose last read ends at p + 73.
        var p = 6
        while (p + 76 <= end) {
            // Together these five halfwords extract the low 3 bits of a loaded byte and compare
            // them with 3.
            if (r16(rom, p) and 0xF8FF == 0x2803 &&   // cmp rN, #3
                r16(rom, p + 2) and 0xFF00 == 0xD800 && // bhi
                r16(rom, p - 2) and 0xFFC0 == 0x0F40 && // lsrs rD, rM, #29
                r16(rom, p - 4) and 0xFFC0 == 0x0740 && // lsls rD, rM, #29
                r16(rom, p - 6) and 0xF800 == 0x7800 // ldrb rD, [rN, #imm5]
            ) {
                // 之后的 BL 若紧跟 cmp r0, #0 和 beq/bne，记下调用目标和分支指令
                val all = ArrayList<Pair<Int, Int>>()
                // After a BL, n advances by 4 so the second halfword is not rescanned as a new
                // instruction.
                var n = p + 4
                while (n < p + NEWER_REACH) {
                    if (isCallAt(rom, n)) {
                        // 0x2800 is cmp r0, #0. The mask 0xFE00 accepts both 0xD0xx (beq) and
                        // 0xD1xx (bne); bit 0x0100 is tested later to tell them apart.
                        if (r16(rom, n + 4) == 0x2800 && r16(rom, n + 6) and 0xFE00 == 0xD000) {
                            all.add(blTarget(rom, n) to r16(rom, n + 6))
                        }
                        n += 4
                    } else n += 2
                }
                val distinct = all.map { it.first }.distinct()
                // 恰两处调用同一目标，其中一处后接 bne
                if (all.size == 2 && distinct.size == 1 && all.count { it.second and 0x0100 != 0 } == 1)
                    // Shifting right by 6 and masking with 0x1F pulls out the ldrb imm5 field, so
                    // copies are compared by which byte offset they read.
                    hits.add(Triple(p, r16(rom, p - 6) shr 6 and 0x1F, distinct[0]))
            }
            p += 2
        }
        // All hits must share one imm5 and call target. For example, five hits that all have (2,
        // T) pass, but a single different target rejects the whole scan.
        if (hits.size !in NEWER_COPIES || hits.map { it.second to it.third }.distinct().size != 1) return null
        val fire = hits[0].third
        val out = ArrayList<Write>()
        var q = hits.first().first
        // The cap at end - 4 keeps q + 3 inside the ROM.
        val stop = minOf(hits.last().first + NEWER_SPAN, end - 4)
        while (q < stop) {
            if (isCallAt(rom, q)) {
                // 前面是 movs r0, #0，或 movs r0, #0 之后再接一条 strb
                if ((r16(rom, q - 2) == MOVS_R0_0 || r16(rom, q - 4) == MOVS_R0_0 && r16(rom, q - 2) and 0xF800 == 0x7000) && blTarget(rom, q) == fire) {
                    out.add(Write(ROM_BASE + q, bytes(rom[q].toInt(), rom[q + 1].toInt(), rom[q + 2].toInt(), rom[q + 3].toInt()), YES))
                }
                q += 4
            } else q += 2
        }
        return if (out.size in NEWER_CALLS) Patch(out) else null
    }

    /**
     * Masking undoes sign extension, giving 0..0xFFFF.
     */
    private fun r16(rom: LittleEndianReader, p: Int) = rom.getShort(p).toInt() and 0xFFFF
    /**
     * The first BL halfword has prefix 11110 and the second has 11111.
     */
    private fun isCallAt(rom: LittleEndianReader, p: Int) = r16(rom, p) and 0xF800 == 0xF000 && r16(rom, p + 2) and 0xF800 == 0xF800

    fun find(rom: LittleEndianReader): Patch? {
        val fonts = matches(rom, FONT)
        val prints = matches(rom, RS_PRINT)
        val delays = matches(rom, RS_DELAY)
        // 字库签名与 ruby 签名只接受其中一种唯一命中
        return when {
            fonts.size == 1 && prints.isEmpty() -> fontPatch(rom, fonts[0])
            // The delay match must be the only one, and exactly RS_GAP (88) bytes after the single
            // print match.
            fonts.isEmpty() && prints.size == 1 && delays == listOf(prints[0] + RS_GAP) -> rubyPatch(rom, prints[0], delays[0])
            else -> null
        }
    }

    /** 按已知偏移直接验证签名，免去扫描。 */
    fun findAt(rom: LittleEndianReader, at: List<Int>): Patch? = when (at.size) {
        // fontPatch reads FONT_CODE.size original bytes, so that whole span must lie inside the
        // ROM.
        1 -> at[0].takeIf { matchesAt(rom, it, FONT) && it + FONT_CODE.size <= rom.limit() }?.let { fontPatch(rom, it) }
        2 -> if (matchesAt(rom, at[0], RS_PRINT) && matchesAt(rom, at[1], RS_DELAY) &&
            at[1] > at[0] && at[1] + 4 - at[0] <= 0x800
        ) {
            rubyPatch(rom, at[0], at[1])
        } else null
        else -> null
    }

    private fun matches(rom: LittleEndianReader, sig: IntArray): List<Int> {
        val out = ArrayList<Int>()
        // Each start needs sig.size + 4 bytes, the same bound that matchesAt applies.
        val last = minOf(rom.limit(), SEARCH) - sig.size - 4   // 末尾留 4 字节余量
        var p = 0
        while (p <= last) {
            if (matchesAt(rom, p, sig)) out.add(p)
            p += 2
        }
        return out
    }

    private fun matchesAt(rom: LittleEndianReader, p: Int, sig: IntArray): Boolean {
        if (p < 0 || p % 2 != 0 || p + sig.size + 4 > rom.limit()) return false
        sig.forEachIndexed { k, want ->
            val b = rom[p + k].toInt() and 0xFF
            when (want) {
                ANY -> Unit
                ANY_BL_HIGH -> if (b !in 0xF0..0xF7) return false
                ANY_BL_LOW -> if (b !in 0xF8..0xFF) return false
                else -> if (b != want) return false
            }
        }
        return true
    }

    private fun fontPatch(rom: LittleEndianReader, at: Int): Patch? {
        // The patch is emitted in 4-byte words, and FONT_CODE's 40 bytes divide evenly into them.
        if (at % 4 != 0) return null
        val code = FONT_CODE.copyOf()
        // 新代码里的 BL 仍指向原例程在 FONT_CALL 处调用的目标
        val bl = encodeBl(at + NEW_CALL, blTarget(rom, at + FONT_CALL))
        bl.copyInto(code, NEW_CALL)
        return Patch(
            (code.indices step 4).map { off ->
                Write(
                    ROM_BASE + at + off,
                    ByteArray(4) { rom[at + off + it] },
                    code.copyOfRange(off, off + 4),
                )
            }.filter { !it.expect.contentEquals(it.value) },   // 内容不变的字不写
        )
    }

    private fun rubyPatch(rom: LittleEndianReader, print: Int, delay: Int): Patch {
        // 延时点改成跳回打印点的无条件 B 指令
        val instr = 0xE000 or (((print - (delay + 4)) shr 1) and 0x7FF)
        return Patch(listOf(Write(ROM_BASE + delay, bytes(rom[delay].toInt(), rom[delay + 1].toInt()), bytes(instr and 0xFF, instr shr 8))))
    }

    private fun blTarget(rom: LittleEndianReader, at: Int): Int {
        val hi = rom[at].toInt() and 0xFF or (rom[at + 1].toInt() and 0xFF shl 8)
        val lo = rom[at + 2].toInt() and 0xFF or (rom[at + 3].toInt() and 0xFF shl 8)
        val hiOff = hi and 0x7FF
        // The upper 11 bits are signed; bit 0x400 marks a negative value, so 0x800 is subtracted
        // before the shift.
        val off = (if (hi and 0x400 != 0) hiOff - 0x800 else hiOff) shl 12
        // Example: 0xF000, 0xF801 at 0x100 gives 0x100 + 4 + 0 + 2 = 0x106.
        return at + 4 + off + (lo and 0x7FF shl 1)
    }

    private fun encodeBl(at: Int, target: Int): ByteArray {
        val off = target - (at + 4)
        // shr keeps the sign, so off = -4 yields 0xF7FF and 0xFFFE, which blTarget decodes back to
        // -4.
        val hi = 0xF000 or (off shr 12 and 0x7FF)
        val lo = 0xF800 or (off shr 1 and 0x7FF)
        return bytes(hi and 0xFF, hi shr 8, lo and 0xFF, lo shr 8)
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    class Write(val addr: Long, val expect: ByteArray, val value: ByteArray)
    class Patch(val writes: List<Write>)
}
