package com.garromex.app.companion.data

/*
 * Internal species index to dex number, per build family. The tree holds none of the three
 * tables, so they are empty (the configs still load) and every species reads as 0 until found.
 */
val gen1InternalToDexYellow = IntArray(0)
val gen1InternalToDexPureRgb = IntArray(0)
val gen1InternalToDexBrown = IntArray(0)

/**
 * Per-game static definition for Generation 1: RAM addresses and menu layout values.
 * [language] is the default-language character; [gameCode] is the ROM game code.
 * [battleMenuLeftX]/[battleMenuRightX] are the cursor tile-X columns of the two battle-menu
 * columns.
 */
data class Gen1Config(
    val partyCount: Long,
    val partyMons: Long,
    val bagCount: Long,
    val money: Long,
    val badges: Long,
    val curMap: Long,
    val yCoord: Long,
    val xCoord: Long,
    val isInBattle: Long,
    val battleMon: Long,
    val enemyMon: Long,
    val enemyMonPartyPos: Long,
    val enemyPartyCount: Long,
    val enemyMons: Long,
    val internalToDex: IntArray,
    val topMenuItemY: Long = 0L,
    val moveMenuType: Long = 0L,
    val tileMap: Long = 0L,
    val pokedex: PokedexTables? = null,
    val playTime: Long = 0L,
    val language: Char = 'E',
    val gameCode: String = "",
    val battleMenuLeftX: Int = 9,
    val battleMenuRightX: Int = 15,
    val partyMenuType: Long = 0L,
    val playerMonNumber: Long = 0L,
    val bagSlots: Int = 20,
    val pcItems: Long = -1L,
    val battlePartyMenu: Int = 2,
    val enemyUnmodified: Long = 0xCD24L,
    val nameLength: Int = 11,
    val charset: Gen1Charset? = null,
    val moveMenuTop: Int = 12,
    val moveMenuX: Int = 5,
    val moveMenuRowStep: Int = 1,
    val itemTopRight: Boolean = false,
    /** A Japanese-engine build (Green). */
    val japanese: Boolean = false,
    /** The switchable WRAM bank its [wramx] addresses sit in; 0 when none. */
    val wramBank: Int = 0,
)
