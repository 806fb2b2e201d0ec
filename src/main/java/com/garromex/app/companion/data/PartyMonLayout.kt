package com.garromex.app.companion.data

/**
 * Field offsets and encoding options of one game variant's party slot struct.
 * [hasStats] defaults to true only for 100-byte structs.
 */
data class PartyMonLayout(
    val size: Int = 100,
    val status: Int = 0x50,
    val level: Int = 0x54,
    val hp: Int = 0x56,
    val maxHp: Int = 0x58,
    val flags: Int = 0x13,
    val plainSpeciesMask: Int = 0xFFFF,
    val plainItemMask: Int = 0xFFFF,
    val plainBox: Int = 32,
    val plainExp: Boolean = false,
    val hpBits: Int = 16,
    val statusShift: Int = 0,
    val statusMask: Long = 0xFFFFFFFFL,
    val eggInIvWord: Boolean = false,
    val hasStats: Boolean = size == 100,
    val eggMask: Int = 0x4,
    val shinyBelow: Int = 0,
    val shinyModifier: Int = 0,
    val nicknameLen: Int = 10,
    val language: Int = 18,
    val nicknameOff: Int = 8,
    val packedExpansionNickname: Boolean = false,
    val rowe: Boolean = false,
    val eliteRedux: Boolean = false,
    val natureModifier: Boolean = true,
    val shinyBits: Int = -1,
    val shinyBitsMask: Int = 0,
    val monomythKey: Boolean = false,
    val packedAttacks: Boolean = false,
)
