package com.garromex.app.companion.data

// The loaded game; picks which bundled tables the getters in ActiveTables resolve to.
@Volatile
var activeGame: GameKind = GameKind.FIRERED

var romLanguage: Char = 'E'
var romGameCode: String = ""

// Moved from ActiveTables.kt (which waits for its tables) so the screens that read them compile.
@Volatile
var battleRevolution: Boolean = false
@Volatile
var fireRedHack: HackText? = null
// The FireRed hack's text, only while a FireRed-engine game runs.
val runningFireRedHack: HackText?
  get() = if (activeGame == GameKind.FIRERED || activeGame == GameKind.MERCURY) fireRedHack else null
@Volatile
var emeraldHack: HackText? = null
val runningEmeraldHack: HackText?
  get() = if (activeGame == GameKind.EMERALD) emeraldHack else null

/** A 3DS game (X/Y, Omega Ruby/Alpha Sapphire, Sun/Moon); the function form of ActiveTables' isN3ds. */
fun isN3ds(game: GameKind?): Boolean = game == GameKind.POKEMON_X || game == GameKind.POKEMON_Y ||
  game == GameKind.POKEMON_OMEGA_RUBY || game == GameKind.POKEMON_ALPHA_SAPPHIRE ||
  game == GameKind.POKEMON_SUN || game == GameKind.POKEMON_MOON

fun GameKind.isRedBlue(): Boolean = this == GameKind.RED || this == GameKind.BLUE

fun GameKind.isPureRgb(): Boolean = this == GameKind.PURE_RED || this == GameKind.PURE_BLUE

/** The Game Boy and Game Boy Color games: Gen 1 and Gen 2 and their hacks on those systems. */
private val GAME_BOY_GAMES = setOf(
    GameKind.RED, GameKind.BLUE, GameKind.YELLOW, GameKind.GREEN_JP, GameKind.PURE_RED, GameKind.PURE_BLUE,
    GameKind.YELLOW_LEGACY, GameKind.BROWN,
    GameKind.GOLD, GameKind.SILVER, GameKind.CRYSTAL, GameKind.CRYSTAL_CLEAR, GameKind.PRISM,
    GameKind.POLISHED_CRYSTAL, GameKind.CRYSTAL_LEGACY,
)

/** Whether [game] runs on the Game Boy or Game Boy Color. */
fun isGameBoyGame(game: GameKind): Boolean = game in GAME_BOY_GAMES

fun GameKind.isGen1(): Boolean =
    this == GameKind.YELLOW || isRedBlue() || isPureRgb() ||
        this == GameKind.YELLOW_LEGACY || this == GameKind.BROWN || this == GameKind.GREEN_JP

fun GameKind?.isDsGame(): Boolean = this == GameKind.PLATINUM || isHgss() || isGen5()

fun GameKind?.isGen5(): Boolean = this == GameKind.BLACK || this == GameKind.WHITE || isBw2()

fun GameKind?.isBw2(): Boolean = this == GameKind.BLACK2 || this == GameKind.WHITE2

fun GameKind?.isHgss(): Boolean = this == GameKind.HEARTGOLD || this == GameKind.SOULSILVER

val GameKind?.isPcGame: Boolean
  get() = this == GameKind.ESSENTIALS
