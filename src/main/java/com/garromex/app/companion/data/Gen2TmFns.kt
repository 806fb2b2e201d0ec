package com.garromex.app.companion.data

/**
 * ROM routine and RAM addresses used to teach a TM/HM, and the machine code
 * built from them by [routine].
 */
data class Gen2TmFns(
    val openText: Int = 0x2E08, val getMoveName: Int = 0x34F8,
    val copyName1: Int = 0x30D6, val closeText: Int = 0x2DCF,
    val getTmhmItemMove: Int = 0x47B6, val teach: Int = 0x4867,
    val baseData: Long = Gen2ItemCalls.romOff(20, 0x5424),
    val tmHmMoves: Long = Gen2ItemCalls.romOff(4, 0x567A),
    val tempTmhm: Int = 0xD265, val putativeTmhmMove: Int = 0xD262,
    val options: Int = 0xCFCC
) {
    /** [forgetAt]: address cleared to 0 before teaching; 0 = nothing is cleared. */
    fun routine(forgetAt: Int = 0): ByteArray {
        val o = ArrayList<Int>()
        o.call(openText)
        o.far(getTmhmItemMove)
        o += listOf(0xFA) + o16(tempTmhm) + 0xEA + o16(putativeTmhmMove)
        o.call(getMoveName)
        o.call(copyName1)
        o += listOf(0x21) + o16(options) + listOf(0x7E, 0xF5, 0xCB, 0xA6)
        if (forgetAt != 0) o += listOf(0x21) + o16(forgetAt) + listOf(0x36, 0x00)
        o.far(teach)
        o += listOf(0xF1, 0xEA) + o16(options)
        o.call(closeText)
        o += 0xC9
        return ByteArray(o.size) { o[it].toByte() }
    }

    // Little-endian 16-bit operand.
    private fun o16(a: Int) = listOf(a and 0xFF, (a shr 8) and 0xFF)
    private fun ArrayList<Int>.call(a: Int) { add(0xCD); addAll(o16(a)) }
    // ld a, TM_BANK; ld hl, a; rst $08
    private fun ArrayList<Int>.far(a: Int) { addAll(listOf(0x3E, TM_BANK, 0x21)); addAll(o16(a)); add(0xCF) }

    private companion object { const val TM_BANK = 11 }
}
