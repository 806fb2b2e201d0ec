package com.garromex.app.companion.data

import com.garromex.app.MgbaCore

/** The tests' own RAM map: every address is one a test writes. */
internal fun gen3TestRam(bagPocketCount: Int) = NativeConfig(
    playerParty = 0x02024000, playerPartyCount = 0x02023FFC, battleMons = 0x02025000,
    battlerPositions = 0x02025200, battlersCount = 0x02025210, battleTypeFlags = 0x02025220,
    gMain = 0x03000000, saveBlock1Ptr = 0x03005000, saveBlock2Ptr = 0x03005004,
    objectEvents = 0x02026000, mapHeader = 0x02027000, bagPockets = 0x02028000, bagPocketCount = bagPocketCount,
    encryptionKeyOff = 0xAC, moneyOff = 0x490, bagPocketOrder = EMERALD_BAG_POCKET_ORDER,
    pokemonStoragePtr = 0x03005010,
    // The player battler's controller function, and the two values it takes at the action and move prompts.
    battlerControllerFuncs = 0x02025230, handleInputChooseAction = 0x08000101, handleInputChooseMove = 0x08000201,
)

/** Writes [words] (byte count to value, little-endian) one after another into the stand-in core's RAM at [addr]. */
internal fun putRam(addr: Long, vararg words: Pair<Int, Number>) {
    val b = ByteArray(words.sumOf { it.first })
    var o = 0
    for ((n, v) in words) { for (i in 0 until n) b[o + i] = (v.toLong() shr (8 * i)).toByte(); o += n }
    MgbaCore.pkWriteBytes(addr, b)
}

/** A Gen 3 100-byte party record, enciphered as the game keeps it. */
internal fun gen3PartyRecord(personality: Long, otId: Long, species: Int, item: Int, move: Int, level: Int, hp: Int): ByteArray {
    val data = ByteArray(48)
    fun p16(at: Int, v: Int) { data[at] = v.toByte(); data[at + 1] = (v shr 8).toByte() }
    val order = gen3SubstructOrder[(personality % 24).toInt()]
    // Decoded order is growth, attacks, EVs, misc; stored block b holds decoded block order[b].
    val growth = order.indexOf(0) * 12
    val attacks = order.indexOf(1) * 12
    p16(growth, species); p16(growth + 2, item); p16(attacks, move); data[attacks + 8] = 35
    var sum = 0
    for (i in 0 until 24) sum = (sum + ((data[i * 2].toInt() and 0xFF) or ((data[i * 2 + 1].toInt() and 0xFF) shl 8))) and 0xFFFF
    val r = ByteArray(100)
    fun w32(at: Int, v: Long) { for (i in 0..3) r[at + i] = (v shr (8 * i)).toByte() }
    w32(0, personality); w32(4, otId); r[18] = 2; r[28] = sum.toByte(); r[29] = (sum shr 8).toByte()
    for (i in 0 until 12) {
        var w = 0L
        for (j in 0..3) w = w or ((data[i * 4 + j].toLong() and 0xFF) shl (8 * j))
        w32(32 + i * 4, w xor (personality xor otId))
    }
    r[0x54] = level.toByte(); r[0x56] = hp.toByte(); r[0x58] = 40
    return r
}
