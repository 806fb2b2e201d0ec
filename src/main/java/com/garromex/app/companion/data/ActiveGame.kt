package com.garromex.app.companion.data

// The loaded game; picks which bundled tables the getters in ActiveTables resolve to.
@Volatile
var activeGame: GameKind = GameKind.FIRERED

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
