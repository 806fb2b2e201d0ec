/*
 * Describes the guide for this game. Named save flags mark progress, and the boss list ties each
 * gym leader, Elite Four member and champion to one of those flags and to a trainer number. The
 * tip pages hold question-and-answer text. Each boss's trainer is a function of SaveProgress, so
 * only BRAWLY reads the save while the rest return a fixed number. The bosses and pages go to
 * GameGuide together in one value.
 */
package com.garromex.app.companion.data

/**
 * Base of eight consecutive badge flags: gym N uses this plus N-1, so BRAWLY's is 0x8c8 and
 * WALLACE's is 0x8ce.
 */
private const val FLAG_BADGE01_GET = 0x8c7

private const val FLAG_DEFEATED_LAVARIDGE_GYM = 0x4f3

private const val FLAG_DEFEATED_MAUVILLE_GYM = 0x4f2

/**
 * Base of four consecutive Elite Four flags, offset 0 to 3 in battle order from SIDNEY to DRAKE.
 */
private const val FLAG_DEFEATED_ELITE_4_SIDNEY = 0x4fb

/**
 * The champion is keyed to this game-clear flag rather than to a defeat flag of its own.
 */
private const val FLAG_SYS_GAME_CLEAR = 0x8c4

// BRAWLY's team depends on which later gyms are already beaten.
private val brawly: (SaveProgress) -> Int = { p ->
    when {
        // LAVARIDGE is checked first, so a save with both gym flags gets 861. A save with only
        // MAUVILLE's gets 860, and one with neither gets 266. Swapping the branches would give 860
        // to saves that have both flags.
        p.flag(FLAG_DEFEATED_LAVARIDGE_GYM) -> 861
        p.flag(FLAG_DEFEATED_MAUVILLE_GYM) -> 860
        else -> 266
    }
}

/**
 * Each trainer is a function of the save so a boss can vary like BRAWLY; the others ignore it.
 */
private val BOSSES_EMERALD_LEGACY: List<Boss> =
    listOf(
        Boss("LEADER ROXANNE", "RUSTBORO CITY GYM", FLAG_BADGE01_GET, trainer = { 265 }),
        Boss(
            "LEADER BRAWLY",
            "DEWFORD TOWN GYM",
            FLAG_BADGE01_GET + 1,
            trainer = brawly,
        ),
        Boss("LEADER WATTSON", "MAUVILLE CITY GYM", FLAG_BADGE01_GET + 2, trainer = { 267 }),
        Boss("LEADER FLANNERY", "LAVARIDGE TOWN GYM", FLAG_BADGE01_GET + 3, trainer = { 268 }),
        Boss("LEADER NORMAN", "PETALBURG CITY GYM", FLAG_BADGE01_GET + 4, trainer = { 269 }),
        Boss("LEADER WINONA", "FORTREE CITY GYM", FLAG_BADGE01_GET + 5, trainer = { 270 }),
        Boss("LEADERS TATE AND LIZA", "MOSSDEEP CITY GYM", FLAG_BADGE01_GET + 6, trainer = { 271 }),
        Boss("LEADER WALLACE", "SOOTOPOLIS CITY GYM", FLAG_BADGE01_GET + 7, trainer = { 335 }),
        Boss("ELITE FOUR SIDNEY", "POKéMON LEAGUE", FLAG_DEFEATED_ELITE_4_SIDNEY, trainer = { 261 }),
        Boss(
            "ELITE FOUR PHOEBE",
            "POKéMON LEAGUE",
            FLAG_DEFEATED_ELITE_4_SIDNEY + 1,
            trainer = { 262 },
        ),
        Boss(
            "ELITE FOUR GLACIA",
            "POKéMON LEAGUE",
            FLAG_DEFEATED_ELITE_4_SIDNEY + 2,
            trainer = { 263 },
        ),
        Boss(
            "ELITE FOUR DRAKE",
            "POKéMON LEAGUE",
            FLAG_DEFEATED_ELITE_4_SIDNEY + 3,
            trainer = { 264 },
        ),
        Boss("CHAMPION STEVEN", "POKéMON LEAGUE", FLAG_SYS_GAME_CLEAR, trainer = { 804 }),
    )

/**
 * The BRAWLY tip restates brawly's order: beating WATTSON sets the MAUVILLE flag, and beating
 * FLANNERY sets the LAVARIDGE one.
 */
val GUIDE_EMERALD_LEGACY = GameGuide(listOf(
    page("TIPS",
        section("BATTLES",
            entry("Physical or special?", "Still decided by the move's TYPE, as in the original. FIRE, WATER, GRASS, ELECTRIC, ICE, PSYCHIC, DRAGON and DARK moves are special; the other types are physical."),
            entry("Why is BRAWLY tougher than I remember?", "He picks his team by how far you've got: a stronger one if you've already beaten WATTSON, stronger again after FLANNERY.", hint = "It depends on your other badges."),
            entry("Who leads the last gym?", "WALLACE, in SOOTOPOLIS CITY. JUAN takes over the gym once you're in the HALL OF FAME, and the champion waiting at the end is STEVEN.", hint = "Not the one from the original."),
        ),
        section("EVOLUTION",
            entry("No trades needed", "The POKéMON that evolved by trading level up instead (KADABRA and HAUNTER at Lv42, MACHOKE and GRAVELER at Lv38) or use their item like a stone (ONIX and SCYTHER a METAL COAT, SEADRA a DRAGON SCALE, PORYGON an UP-GRADE, CLAMPERL a DEEPSEATOOTH or DEEPSEASCALE, POLIWHIRL and SLOWPOKE a KING'S ROCK)."),
            entry("HITMONTOP", "TYROGUE becomes HITMONTOP with a BRICK PIECE, or at Lv20 when its ATTACK equals its DEFENSE."),
        ),
        section("WILD POKéMON",
            entry("New POKéMON after the story", "After the HALL OF FAME, PROF. BIRCH's visit to MOSSDEEP CITY changes the wild POKéMON in many areas. HERE always lists the ones out there now."),
        ),
    ),
), false, bosses = BOSSES_EMERALD_LEGACY)
