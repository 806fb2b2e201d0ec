package com.garromex.app.companion.data

/**
 * Declaration order fixes each constant's ordinal and the order of entries; inserting or
 * reordering constants shifts both, so new kinds belong at the end.
 */
enum class GameKind {
    FIRERED, EMERALD, UNBOUND, GAIA, RADICAL_RED, ODYSSEY, HEART_AND_SOUL, LAZARUS, ROWE, EMERALD_ROGUE,
    AMETHYST, EMERALD_SEAGLASS, CELIA, TMT2, SOULGOLD, YELLOW, GLAZED, IMPERIUM, QUETZAL,
    ORANGE_ISLANDS, RECHARGED_YELLOW, MARIOMON, SWORD_SHIELD,
    GS_CHRONICLES, CRYSTAL, CRYSTAL_CLEAR, PRISM, GOLD, SILVER, RED, BLUE, ELITE_REDUX, POLISHED_CRYSTAL,
    PLATINUM, HEARTGOLD, SOULSILVER, TEAM_ROCKET, BLACK, WHITE,
    BLACK2, WHITE2, WISHES, PURE_RED, PURE_BLUE, DREAMSTONE, MONOMYTH, YELLOW_LEGACY, CRYSTAL_LEGACY,
    BROWN, GREEN_JP, RHYTHM, OOPS_ALL_EEVEES, SUPER_DARK_WORSHIP, CERULEUM, RECORDKEEPERS, GEN3_EVOLVED,
    HNS_LEGENDS, PISCES, AZOTH, PLATINUM_EMERALD,
    POKEMON_X, POKEMON_Y, POKEMON_OMEGA_RUBY, POKEMON_ALPHA_SAPPHIRE, POKEMON_SUN, POKEMON_MOON,
    ESSENTIALS, PMD_RED, PMD_SKY, PMD_TIME, PMD_DARKNESS,
    CRESTFALL, PETALBURG_DYNASTY, MERCURY, EXPANSION,
}

// The same checks as the GameKind extensions in ActiveGame.kt, for callers that pass the game.
fun isGen1(game: GameKind?): Boolean = game?.isGen1() == true

/** The Game Boy Color games: the Game Boy games that are not Gen 1. */
fun isGen2(game: GameKind?): Boolean = game != null && isGameBoyGame(game) && !game.isGen1()

fun isDsGame(game: GameKind?): Boolean = game.isDsGame()

fun isGen5(game: GameKind?): Boolean = game.isGen5()
