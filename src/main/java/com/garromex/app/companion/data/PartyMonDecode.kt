package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3BoxMon

/**
 * One retail 100-byte party record at [off]: the boxed part read by [Gen3BoxMon], then the party
 * tail (status, level, HP, max HP) at [VANILLA_PARTY_MON]'s offsets. Null for an empty slot
 * (species 0) or a record that does not fit.
 */
fun decodePartyMon(raw: ByteArray, off: Int): Mon? {
    val layout = VANILLA_PARTY_MON
    if (off < 0 || off + layout.size > raw.size) return null
    val boxed = Gen3BoxMon.read(raw, off)
    if (boxed.species == 0) return null
    fun u16(at: Int) = (raw[off + at].toInt() and 0xFF) or ((raw[off + at + 1].toInt() and 0xFF) shl 8)
    val status = u16(layout.status).toLong() or (u16(layout.status + 2).toLong() shl 16)
    return Mon(
        boxed.species, raw[off + layout.level].toInt() and 0xFF, u16(layout.hp), u16(layout.maxHp), status,
        boxed.moves, boxed.pp, personality = boxed.personality, isEgg = boxed.isEgg, heldItem = boxed.heldItem,
    )
}
