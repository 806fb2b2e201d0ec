package com.garromex.app.companion.data

// The badge flags are a run of consecutive ids; the team of each trainer
// depends on whether the game is played on heroic difficulty.
private const val TRAINER_FLAGS_START = 0x500
/**
 * Badge i sets FLAG_BADGE01_GET + i. HEM and LOCKE share badge 7, which is flag 0x88E.
 */
private const val FLAG_BADGE01_GET = 0x887
/**
 * While this flag is set, team() picks each trainer's heroic id instead of the easy one.
 */
private const val FLAG_HEROIC = 0x8A3

/** The trainer id to fight: [heroic] on heroic difficulty, else [easy]. */
private fun team(easy: Int, heroic: Int) = { p: SaveProgress ->
    if (p.flag(FLAG_HEROIC)) heroic else easy
}

/**
 * [i] counts from zero, so the first leader passes 0.
 */
private fun badge(title: String, where: String, i: Int, easy: Int, heroic: Int) =
    Boss(title, where, done = FLAG_BADGE01_GET + i, trainer = team(easy, heroic))

/** A League trainer, beaten once either of its two teams has been beaten. */
private fun league(title: String, where: String, n: Int, heroic: Int = n) =
    Boss(title, where, done = TRAINER_FLAGS_START + n,
        trainer = team(n, heroic),
        doneIf = { p -> p.flag(TRAINER_FLAGS_START + n) ||
                p.flag(TRAINER_FLAGS_START + heroic) })

/**
 * The League has no badges, so its done flag is the trainer flag of the easy team. For DOUGLAS
 * that is 0x500 + 0x1F3 = 0x6F3. The champion has one team, so both flag checks read the same
 * flag.
 */
private val BOSSES_MONOMYTH = listOf(
    badge("LEADER BASTION", "CATSEAR CITY", 0, 0x024, 0x227),
    badge("LEADER SANTANA", "HOLLOW CANYON", 1, 0x043, 0x228),
    badge("LEADER AUGUSTUS", "MANDRAKE CITY", 2, 0x05B, 0x229),
    badge("LEADER FABRIZIA", "NORTH EDELWEISS", 3, 0x072, 0x22A),
    badge("LEADER RINRI", "WOOD AVENS", 4, 0x0ED, 0x22B),
    badge("LEADER ARIEL", "CASCADE CITY", 5, 0x0F8, 0x22C),
    badge("LEADER PIPER", "BLAZING PATH", 6, 0x135, 0x22D),
    Boss("LEADERS HEM AND LOCKE", "FORT ELDERFLOWER",
        done = FLAG_BADGE01_GET + 7,
        variantsFor = { p -> if (p.flag(FLAG_HEROIC)) listOf("HEM" to 0x22E, "LOCKE" to 0x22F)
                          else listOf("HEM" to 0x1ED, "LOCKE" to 0x1F2) },
        trainer = team(0x1ED, 0x22E)),
    league("ELITE FOUR DOUGLAS", "IRONBARK PLATEAU", 0x1F3, 0x231),
    league("ELITE FOUR ZARIZA", "IRONBARK PLATEAU", 0x1F4, 0x232),
    league("ELITE FOUR LUDOVIC", "IRONBARK PLATEAU", 0x1F5, 0x233),
    league("ELITE FOUR FABIAN", "IRONBARK PLATEAU", 0x1F6, 0x234),
    league("CHAMPION STENVARD", "IRONBARK PEAK", 0x2FB),
)

val GUIDE_MONOMYTH = GameGuide(
    listOf(page("TIPS",
        section("THIS GUIDE",
            entry("Where does this guide come from?",
                "NEXT BOSS and HERE are read from the game itself: who gives " +
                "each badge, their teams for the difficulty you play on, and " +
                "the wild POKéMON of the place you're in."),
        ),
    )),
    false,
    BOSSES_MONOMYTH,
)
