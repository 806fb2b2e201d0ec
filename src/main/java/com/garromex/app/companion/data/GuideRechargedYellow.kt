/*
 * Builds the guide data for Recharged Yellow from two helpers. gym makes a leader with NORMAL and
 * HARD teams, checked by its badge flag. league makes an Elite Four or champion entry whose team
 * changes once the game-clear flag is set. The list holds eight gyms, then four Elite Four, then
 * the rival as champion.
 */
package com.garromex.app.companion.data

// ----------------------------------------------------------------------
//  RECHARGED YELLOW
// ----------------------------------------------------------------------

private const val FLAG_BADGE01_GET = 0x880 // .. FLAG_BADGE08_GET

/**
 * Read only inside league's trainer lambda, each time that lambda runs, so the team it picks
 * follows the current progress.
 */
private const val FLAG_SYS_GAME_CLEAR = 0x864
/**
 * The flags are consecutive: n = 4 (the rival) gives 0x4BC.
 */
private const val FLAG_DEFEATED_LORELEI = 0x4B8 // BRUNO, AGATHA, LANCE, RIVAL

/**
 * For example, BROCK's 414 OR 0x10000 gives 65950 for his HARD team.
 */
private const val HARD = 0x10000

private fun teamsByDifficulty(id: Int) = listOf("NORMAL" to id, "HARD" to (id or HARD))

/**
 * The badge flag comes from n, but the trainer id is passed separately, so the two need not line
 * up: SABRINA at badge 5 uses 420, and BLAINE at badge 6 uses 419.
 */
private fun gym(n: Int, name: String, city: String, id: Int) = Boss(
    title = "LEADER $name", where = city, done = FLAG_BADGE01_GET + n,
    variants = teamsByDifficulty(id), trainer = { id })

// Before the game is cleared the first team is fought; afterwards the rematch team.
private fun league(n: Int, name: String, id: Int, rematch: Int) = Boss(
    title = name, where = "POKéMON LEAGUE", done = FLAG_DEFEATED_LORELEI + n,
    trainer = {
        if (it.flag(FLAG_SYS_GAME_CLEAR)) rematch else id
    })

/**
 * The league entries pass no variants, so in this list only the gym leaders have a HARD team.
 */
private val BOSSES_RECHARGED_YELLOW = listOf(
    gym(0, "BROCK", "PEWTER CITY GYM", 414),
    gym(1, "MISTY", "CERULEAN CITY GYM", 415),
    gym(2, "LT. SURGE", "VERMILION CITY GYM", 416),
    gym(3, "ERIKA", "CELADON CITY GYM", 417),
    gym(4, "KOGA", "FUCHSIA CITY GYM", 418),
    gym(5, "SABRINA", "SAFFRON CITY GYM", 420),
    gym(6, "BLAINE", "CINNABAR ISLAND GYM", 419),
    gym(7, "GIOVANNI", "VIRIDIAN CITY GYM", 350),
    league(0, "ELITE FOUR LORELEI", 410, 735),
    league(1, "ELITE FOUR BRUNO", 411, 736),
    league(2, "ELITE FOUR AGATHA", 412, 737),
    league(3, "ELITE FOUR LANCE", 413, 738),
    league(4, "CHAMPION (YOUR RIVAL)", 438, 739))

/**
 * The TRAINERS answer names only gym leaders, which matches the league entries having no HARD
 * team.
 */
val GUIDE_RECHARGED_YELLOW = GameGuide(
    pages = listOf(
        page("TIPS",
            section("EVOLUTION",
                entry(
                    title = "How do Pokémon that evolve by trading evolve here?",
                    answer = "With the LINKING CORD, used like an evolution stone: KADABRA, " +
                        "MACHOKE, GRAVELER and HAUNTER evolve with it alone. The ones that " +
                        "trade holding an item (POLIWHIRL and SLOWPOKE with a KING'S ROCK, " +
                        "ONIX and SCYTHER with a METAL COAT, SEADRA with a DRAGON SCALE, " +
                        "PORYGON with an UP-GRADE, CLAMPERL with a " +
                        "DEEPSEATOOTH or DEEPSEASCALE) need to hold that item when the cord " +
                        "is used. Trading still works too.",
                    hint = "Look for a key item.")),
            section("TRAINERS",
                entry(
                    title = "Why does NEXT BOSS show two teams?",
                    answer = "Every gym leader has a second team for the game's HARD " +
                        "difficulty - usually one Pokémon more, sometimes a stronger one. " +
                        "NORMAL is the one you'll meet unless you picked HARD.")))),
    false,
    bosses = BOSSES_RECHARGED_YELLOW
)
