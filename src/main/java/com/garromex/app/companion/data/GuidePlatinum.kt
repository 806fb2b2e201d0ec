/*
 * Builds the Platinum guide data: a boss list and three help pages of question-and-answer entries,
 * handed together with PLATINUM_WORLD to one GameGuide value. Key items are named by offsets from
 * PT_HM01 and passed to Have.Item so that an entry can be tied to an item in the player's bag.
 * Gyms, Elite Four members and rematches go through small helpers that feed gen4Boss or Boss, and
 * each helper looks up its trainer by key in PLATINUM_WORLD. The boss list runs gyms first, then
 * the league, then the rematches.
 */
package com.garromex.app.companion.data

/**
 * Bosses and guide pages of Pokémon Platinum: the eight gyms, the league and the
 * league rematches.
 */
private const val PT_HM01 = 420        // HM01 .. HM08 are items 420-427

/**
 * Each key item is an offset from PT_HM01, not kept in item order: the BICYCLE is 420 + 30 = 450
 * and the EXPLORER KIT is 420 + 8 = 428. The values are used only as Have.Item arguments in the
 * guide pages below.
 */
private const val PT_BICYCLE        = PT_HM01 + 30
private const val PT_OLD_ROD        = PT_HM01 + 25
private const val PT_GOOD_ROD       = PT_HM01 + 26
private const val PT_SUPER_ROD      = PT_HM01 + 27
private const val PT_VS_SEEKER      = PT_HM01 + 23
private const val PT_EXPLORER_KIT   = PT_HM01 + 8
private const val PT_POKE_RADAR     = PT_HM01 + 11
private const val PT_GALACTIC_KEY   = PT_HM01 + 20
private const val PT_WORKS_KEY      = PT_HM01 + 18
/**
 * STORAGE KEY at 463 and SECRETPOTION at 464 are the two highest of these offsets.
 */
private const val PT_STORAGE_KEY    = PT_HM01 + 43
private const val PT_SECRETPOTION   = PT_HM01 + 44

/**
 * GameGuide receives the bosses in this order. The gym badge indexes do not follow list order:
 * FANTINA is third but has index 4, and MAYLENE is fourth with index 2.
 */
private val BOSSES_PLATINUM: List<Boss> = listOf(
    // Eight gyms in route order.
    ptGym("LEADER ROARK", "OREBURGH CITY GYM", "ROARK", 0),
    ptGym("LEADER GARDENIA", "ETERNA CITY GYM", "GARDENIA", 1),
    ptGym("LEADER FANTINA", "HEARTHOME CITY GYM", "FANTINA", 4),
    ptGym("LEADER MAYLENE", "VEILSTONE CITY GYM", "MAYLENE", 2),
    ptGym("LEADER CRASHER WAKE", "PASTORIA CITY GYM", "WAKE", 3),
    ptGym("LEADER BYRON", "CANALAVE CITY GYM", "BYRON", 5),
    ptGym("LEADER CANDICE", "SNOWPOINT CITY GYM", "CANDICE", 6),
    ptGym("LEADER VOLKNER", "SUNYSHORE CITY GYM", "VOLKNER", 7),
    // League.
    ptLeague("ELITE FOUR AARON", "AARON"),
    ptLeague("ELITE FOUR BERTHA", "BERTHA"),
    ptLeague("ELITE FOUR FLINT", "FLINT"),
    ptLeague("ELITE FOUR LUCIAN", "LUCIAN"),
    gen4Boss(PLATINUM_WORLD, "CHAMPION CYNTHIA", "POKéMON LEAGUE", "CYNTHIA", 2404),
    // Rematches; they count as done while flag 214 is clear.
    ptRematch("ELITE FOUR AARON", "AARON"),
    ptRematch("ELITE FOUR BERTHA", "BERTHA"),
    ptRematch("ELITE FOUR FLINT", "FLINT"),
    ptRematch("ELITE FOUR LUCIAN", "LUCIAN"),
    ptRematch("CHAMPION CYNTHIA", "CYNTHIA"),
)

/**
 * Adds 131072 to the badge index, so ROARK's 0 becomes 131072 and VOLKNER's 7 becomes 131079. The
 * sum goes in the same gen4Boss argument that CYNTHIA's entry fills with 2404.
 */
private fun ptGym(title: String, where: String, key: String, badge: Int) =
    gen4Boss(PLATINUM_WORLD, title, where, key, badge + 131072)

/**
 * An Elite Four member counts as done on their own flag or on flag 2404, the number CYNTHIA's
 * entry is given. Setting 2404 therefore marks all four as done even while their own flags are
 * clear.
 */
private fun ptLeague(title: String, key: String): Boss {
    // The member's own flag is their trainer number from PLATINUM_WORLD plus 1360; ptRematch uses
    // the same 1360 offset for the rematch trainers.
    val own = PLATINUM_WORLD.trainer(key) + 1360
    return gen4Boss(PLATINUM_WORLD, title, "POKéMON LEAGUE", key,
        own) { it.flag(2404) || it.flag(own) }
}

/**
 * Builds Boss directly instead of going through gen4Boss. The rematch trainer is looked up under
 * the key with "_2" appended, so AARON becomes AARON_2.
 */
private fun ptRematch(title: String, key: String): Boss {
    // The trainer number is looked up once, when the list is built, and the trainer lambda only
    // returns the captured id.
    val id = PLATINUM_WORLD.trainer(key + "_2")
    return Boss(
        title, "POKéMON LEAGUE REMATCH",
        id + 1360,
        doneIf = { (!it.flag(214)) || it.flag(id + 1360) },
        trainer = { id })
}

/**
 * There are three pages, each made of sections. Entries that carry a Have.Item also carry a list
 * of area names; the rest carry only an answer and a hint. The boss list is passed explicitly,
 * with bossesFromProgress set to false.
 */
val GUIDE_PLATINUM: GameGuide = GameGuide(pages = listOf(
    page("TIPS",
        section("WILD POKéMON",
            entry("Why did the POKéMON in this grass change?", "Two of the grass's slots follow the clock: one pair of POKéMON in the morning (4 AM to 10 AM), another by day (until 8 PM) and another at night. HERE shows the list for the time on your DS clock, which is your device's.", "Look at the clock.")
        ),
        section("FIELD MOVES",
            entry("Which badge lets me use each HM outside battle?", "ROCK SMASH needs the COAL BADGE (ROARK), CUT the FOREST BADGE (GARDENIA), DEFOG the RELIC BADGE (FANTINA), FLY the COBBLE BADGE (MAYLENE), SURF the FEN BADGE (CRASHER WAKE), STRENGTH the MINE BADGE (BYRON), ROCK CLIMB the ICICLE BADGE (CANDICE) and WATERFALL the BEACON BADGE (VOLKNER).", "Each one has its own badge.")
        )
    ),
    page("WHERE IS",
        section("HMs",
            hm(1, "CUT", "CYNTHIA hands it to you in ETERNA CITY.", "ETERNA CITY.", listOf("ETERNA CITY")),
            hm(2, "FLY", "It's an item ball inside the GALACTIC WAREHOUSE in VEILSTONE CITY.", "VEILSTONE CITY.", listOf("VEILSTONE CITY")),
            hm(3, "SURF", "The elder gives it to you in the cave in CELESTIC TOWN.", "CELESTIC TOWN.", listOf("CELESTIC TOWN")),
            hm(4, "STRENGTH", "RILEY gives it to you on IRON ISLAND.", "IRON ISLAND.", listOf("IRON ISLAND")),
            hm(5, "DEFOG", "It's an item ball deep in the SOLACEON RUINS.", "SOLACEON RUINS.", listOf("SOLACEON RUINS", "SOLACEON TOWN")),
            hm(6, "ROCK SMASH", "A hiker gives it to you in OREBURGH GATE.", "OREBURGH GATE.", listOf("OREBURGH GATE")),
            hm(7, "WATERFALL", "JASMINE gives it to you in SUNYSHORE CITY.", "SUNYSHORE CITY.", listOf("SUNYSHORE CITY")),
            hm(8, "ROCK CLIMB", "It's an item ball on ROUTE 217, in the snow.", "ROUTE 217.", listOf("ROUTE 217"))),
        section("KEY ITEMS",
            entry("BICYCLE", "The cycle shop's owner in ETERNA CITY gives it to you once you've freed him from the top floor of TEAM GALACTIC's building there.", "ETERNA CITY.", Have.Item(PT_BICYCLE), listOf("ETERNA CITY")),
            entry("OLD ROD", "A fisherman in the gate between ROUTE 218 and JUBILIFE CITY.", "Near JUBILIFE CITY.", Have.Item(PT_OLD_ROD), listOf("ROUTE 218", "JUBILIFE CITY")),
            entry("GOOD ROD", "A fisherman on ROUTE 209.", "ROUTE 209.", Have.Item(PT_GOOD_ROD), listOf("ROUTE 209")),
            entry("SUPER ROD", "A fisherman in the FIGHT AREA, after the LEAGUE.", "The FIGHT AREA.", Have.Item(PT_SUPER_ROD), listOf("FIGHT AREA")),
            entry("VS SEEKER", "PROF. ROWAN's assistant gives it to you on ROUTE 207.", "ROUTE 207.", Have.Item(PT_VS_SEEKER), listOf("ROUTE 207")),
            entry("EXPLORER KIT", "The UNDERGROUND MAN gives it to you in his house in ETERNA CITY.", "ETERNA CITY.", Have.Item(PT_EXPLORER_KIT), listOf("ETERNA CITY")),
            entry("POKé RADAR", "PROF. ROWAN gives it to you in SANDGEM TOWN once you've seen every POKéMON in the SINNOH DEX.", "SANDGEM TOWN.", Have.Item(PT_POKE_RADAR), listOf("SANDGEM TOWN"))
        )
    ),
    page("STUCK?",
        section("BLOCKED PATHS",
            entry("PSYDUCK block ROUTE 210", "They need the SECRETPOTION, which CYNTHIA gives you at VALOR LAKEFRONT. Talk to them with it in your bag.", "A medicine.", Have.Item(PT_SECRETPOTION), listOf("ROUTE 210")),
            entry("Thick fog on ROUTE 210", "Use DEFOG (HM05, from the SOLACEON RUINS; it needs the RELIC BADGE).", "A field move clears it.", Have.Item(PT_HM01 + 4), listOf("ROUTE 210")),
            entry("The VALLEY WINDWORKS is locked", "Beat the grunts in FLOAROMA MEADOW: one of them drops the WORKS KEY there.", "Somebody has the key.", Have.Item(PT_WORKS_KEY), listOf("VALLEY WINDWORKS", "FLOAROMA MEADOW")),
            entry("Can't get into the GALACTIC WAREHOUSE", "It opens with the STORAGE KEY. After what happens at LAKE ACUITY, a grunt turns up in VEILSTONE CITY: talk to him and he drops it.", "A key in VEILSTONE CITY.", Have.Item(PT_STORAGE_KEY), listOf("VEILSTONE CITY")),
            entry("Locked doors in the GALACTIC HQ", "The GALACTIC KEY is an item ball on the HQ's B2F.", "Look downstairs.", Have.Item(PT_GALACTIC_KEY), listOf("VEILSTONE CITY")),
            entry("Rocks in the way", "Small cracked rocks break with ROCK SMASH, big round ones move with STRENGTH, rocky walls are climbed with ROCK CLIMB. WHERE IS has each HM.", "A field move.")
        )
    ),
), bossesFromProgress = false, bosses = BOSSES_PLATINUM, world = PLATINUM_WORLD)

/**
 * The item is 419 + n, so HM01 is 420 (PT_HM01) and HM08 is 427. The DEFOG entry on STUCK? uses
 * PT_HM01 + 4, which is the same item as hm(5); n.pad(2) turns 5 into "HM05".
 */
private fun hm(n: Int, move: String, answer: String, hint: String, areas: List<String>) =
    entry("HM" + n.pad(2) + " " + move,
        answer, hint, Have.Item(419 + n), areas)
