/*
 * Builds the two guide values for HeartGold and SoulSilver from shared builders. hgPages makes the
 * same three pages of questions for both editions and swaps in only the edition's wing, bell and
 * bell guardian. hgBosses turns one world into the boss list: gyms, the League, RED and the
 * rematches. Most bosses are made through gen4Boss; the rematches build Boss directly. The trainer
 * lookups run when the guide values at the end are first initialized, so each world must be ready
 * by then. Per-edition data reaches every builder only through the world or the soulSilver
 * argument; the builders share no mutable state.
 */
package com.garromex.app.companion.data

// Guide pages and boss list for Pokémon HeartGold and SoulSilver. Gym badges are checked as
// flag 131072 plus the badge number.

private const val HG_HM01 = 420

// Bosses

private fun hgGym(world: Gen4World, title: String, where: String, key: String, badge: Int) =
    gen4Boss(world, title, where, key, 131072 + badge)

// An Elite Four member also counts as beaten once the champion is.
private fun hgLeague(world: Gen4World, title: String, key: String, flag: Int) =
    gen4Boss(world, title, "POKéMON LEAGUE", key, flag,
        doneIf = { p -> p.flag(2404) || p.flag(flag) })

/**
 * Builds a League rematch boss from the trainer under "<key>_2". That trainer's number, plus 1360,
 * serves as both the boss's flag and the flag its completion check reads. For example, if
 * world.trainer returned 500, the boss would carry flag 1860, doneIf would test flag 1860, and the
 * trainer lambda would give 500.
 */
private fun hgRematch(world: Gen4World, title: String, key: String): Boss {
    // The lookup runs once, when the boss is built, and not each time doneIf or the trainer lambda
    // is called. Both lambdas capture this Int, so a change to the world afterwards does not reach
    // this boss.
    val trainer = world.trainer("${key}_2")
    // A rematch counts as done while variable 16693 is below 8, or once its own flag is set.
    // trainer returns the trainer number itself, not the flagged value.
    return Boss(title, "POKéMON LEAGUE REMATCH", trainer + 1360,
        doneIf = { p -> p.variable(16693) < 8 || p.flag(trainer + 1360) },
        trainer = { trainer })
}

/**
 * Builds the full boss list from one world, in the order written here; the Kanto gyms are not in
 * badge-number order. Each gym passes its badge number explicitly, Johto 0 to 7 and Kanto 8 to 15,
 * so the flag does not depend on list position: CLAIR's 7 becomes 131079 and BLUE's 15 becomes
 * 131087. The four hgLeague entries read flags 228 to 231 and also pass once flag 2404 is set,
 * which is the flag LANCE's own entry checks. RED's flag uses the same +1360 offset that hgRematch
 * adds, but it applies to RED's first team rather than a "_2" key.
 */
private fun hgBosses(w: Gen4World): List<Boss> = listOf(
    hgGym(w, "LEADER FALKNER", "VIOLET CITY GYM", "FALKNER", 0),
    hgGym(w, "LEADER BUGSY", "AZALEA TOWN GYM", "BUGSY", 1),
    hgGym(w, "LEADER WHITNEY", "GOLDENROD CITY GYM", "WHITNEY", 2),
    hgGym(w, "LEADER MORTY", "ECRUTEAK CITY GYM", "MORTY", 3),
    hgGym(w, "LEADER CHUCK", "CIANWOOD CITY GYM", "CHUCK", 4),
    hgGym(w, "LEADER JASMINE", "OLIVINE CITY GYM", "JASMINE", 5),
    hgGym(w, "LEADER PRYCE", "MAHOGANY TOWN GYM", "PRYCE", 6),
    hgGym(w, "LEADER CLAIR", "BLACKTHORN CITY GYM", "CLAIR", 7),
    hgLeague(w, "ELITE FOUR WILL", "WILL", 228),
    hgLeague(w, "ELITE FOUR KOGA", "KOGA", 229),
    hgLeague(w, "ELITE FOUR BRUNO", "BRUNO", 230),
    hgLeague(w, "ELITE FOUR KAREN", "KAREN", 231),
    gen4Boss(w, "CHAMPION LANCE", "POKéMON LEAGUE", "LANCE", 2404),
    hgGym(w, "LEADER LT. SURGE", "VERMILION CITY GYM", "LT_SURGE", 10),
    hgGym(w, "LEADER SABRINA", "SAFFRON CITY GYM", "SABRINA", 13),
    hgGym(w, "LEADER MISTY", "CERULEAN CITY GYM", "MISTY", 9),
    hgGym(w, "LEADER ERIKA", "CELADON CITY GYM", "ERIKA", 11),
    hgGym(w, "LEADER JANINE", "FUCHSIA CITY GYM", "JANINE", 12),
    hgGym(w, "LEADER BROCK", "PEWTER CITY GYM", "BROCK", 8),
    hgGym(w, "LEADER BLAINE", "SEAFOAM ISLANDS", "BLAINE", 14),
    hgGym(w, "LEADER BLUE", "VIRIDIAN CITY GYM", "BLUE", 15),
    gen4Boss(w, "RED", "MT. SILVER", "RED",
        w.trainer("RED").plus(1360)),
    // Rematches use the trainers' second teams (KEY_2).
    hgRematch(w, "ELITE FOUR WILL", "WILL"),
    hgRematch(w, "ELITE FOUR KOGA", "KOGA"),
    hgRematch(w, "ELITE FOUR BRUNO", "BRUNO"),
    hgRematch(w, "ELITE FOUR KAREN", "KAREN"),
    hgRematch(w, "CHAMPION LANCE", "LANCE"),
)

// Guide

// HM01 is item 420; the others follow in order.
private fun hm(
    n: Int, move: String, answer: String, hint: String, areas: List<String>,
): GuideEntry = entry("HM${n.pad(2)} $move", answer, hint,
    Have.Item(HG_HM01 + n - 1), areas)

/**
 * Builds the three guide pages for either edition, and only the six values below depend on
 * soulSilver. They are spliced into entry titles, answer text and Have.Item checks through string
 * templates. Every other entry is identical for both editions, so a change outside these values
 * affects both guides. The Have.Item and Have.Flag arguments are the only completion checks on
 * these pages; hm adds its own item check for each HM.
 */
private fun hgPages(soulSilver: Boolean): List<GuidePage> {
    // This is the title of the wing entry under KEY ITEMS, and wingItem must stay paired with it.
    // With soulSilver false, the title is RAINBOW WING and the check is item 483; with soulSilver
    // true, it is SILVER WING and item 482.
    val wingFB = if (soulSilver) "SILVER WING" else "RAINBOW WING"
    val wingItem = if (soulSilver) 482 else 483
    // The other edition's wing never gets an entry or a check of its own. It only appears inside
    // the wing entry's answer text as the one that comes later from PEWTER CITY.
    val wingOther = if (soulSilver) "RAINBOW WING" else "SILVER WING"
    // The bell's name is used twice: as the KEY ITEMS entry title and inside the NEW BARK TOWN
    // answer. bellItem is checked only by the KEY ITEMS entry.
    val bell = if (soulSilver) "TIDAL BELL" else "CLEAR BELL"
    // These are the item numbers checked for the bell entry, in the same edition order as bell.
    // SoulSilver's TIDAL BELL is checked as 503, and HeartGold's CLEAR BELL as 474.
    val bellItem = if (soulSilver) 503 else 474
    // This is answer text only, spliced into the NEW BARK TOWN entry in the STUCK? page. That
    // entry sets areas and passes no Have argument, so facing this legendary is never checked for
    // completion.
    val bellBoss = if (soulSilver) "LUGIA at the bottom of the WHIRL ISLANDS"
    else "HO-OH on the roof of the BELL TOWER"
    // The pages are TIPS, WHERE IS and STUCK?. Entries given areas = and no Have argument carry no
    // completion check.
    return listOf(
        page("TIPS",
            section("WILD POKéMON",
                entry("Why did the POKéMON on this route change?",
                    "The grass has a list for the morning (4 AM to 10 AM), the day (until 8 PM) and " +
                        "the night. At night the GOOD and SUPER ROD can also hook a night fish. HERE " +
                        "shows the list for the time on your DS clock, which is your device's.",
                    "Look at the clock."),
            ),
            section("FIELD MOVES",
                entry("Which badge lets me use each HM outside battle?",
                    "ROCK SMASH needs the ZEPHYR BADGE (FALKNER), CUT the HIVE BADGE (BUGSY), " +
                        "STRENGTH the PLAIN BADGE (WHITNEY), SURF the FOG BADGE (MORTY), FLY the " +
                        "STORM BADGE (CHUCK), WHIRLPOOL the GLACIER BADGE (PRYCE), WATERFALL the " +
                        "RISING BADGE (CLAIR) and ROCK CLIMB the EARTH BADGE (BLUE).",
                    "Each one has its own badge."),
                entry("CLAIR didn't give me a badge",
                    "Beating her only lets you into the DRAGON'S DEN behind her gym. The elder in " +
                        "its shrine gives you the RISING BADGE once you've answered his questions; a " +
                        "wrong answer just gets the question again.",
                    "Behind her gym."),
            ),
        ),
        page("WHERE IS",
            section("HMs",
                hm(1, "CUT",
                    "The charcoal man in ILEX FOREST, once you've herded both FARFETCH'D back to his " +
                        "apprentice. The FARFETCH'D only wander off after you've cleared SLOWPOKE " +
                        "WELL.", "ILEX FOREST.", listOf("ILEX FOREST")),
                hm(2, "FLY",
                    "A woman outside the gym in CIANWOOD CITY, as you leave after beating CHUCK.",
                    "CIANWOOD CITY.", listOf("CIANWOOD CITY")),
                hm(3, "SURF",
                    "A gentleman in ECRUTEAK's DANCE THEATER, once you've beaten the grunt bothering " +
                        "the dancers there.", "ECRUTEAK CITY.", listOf("ECRUTEAK CITY")),
                hm(4, "STRENGTH",
                    "A hiker runs into you the first time you walk onto ROUTE 42 from ECRUTEAK CITY.",
                    "ROUTE 42.", listOf("ROUTE 42")),
                hm(5, "WHIRLPOOL",
                    "LANCE gives it to you in TEAM ROCKET's hideout in MAHOGANY TOWN, after the " +
                        "three ELECTRODE on B2F.", "MAHOGANY TOWN.", listOf("MAHOGANY TOWN")),
                hm(6, "ROCK SMASH",
                    "A man on ROUTE 36, just east of the odd tree.",
                    "ROUTE 36.", listOf("ROUTE 36")),
                hm(7, "WATERFALL",
                    "An item ball on the ICE PATH's first floor.", "ICE PATH.", listOf("ICE PATH")),
                hm(8, "ROCK CLIMB",
                    "PROF. OAK in PALLET TOWN, after you've beaten BLUE in VIRIDIAN CITY and he's " +
                        "called you.", "PALLET TOWN.", listOf("PALLET TOWN")),
            ),
            section("KEY ITEMS",
                entry("BICYCLE",
                    "The bike shop in GOLDENROD CITY lends you one: just say yes.",
                    "GOLDENROD CITY.", Have.Item(450), listOf("GOLDENROD CITY")),
                entry("OLD ROD",
                    "A man in ROUTE 32's POKéMON CENTER.",
                    "ROUTE 32.", Have.Item(445), listOf("ROUTE 32")),
                entry("GOOD ROD",
                    "A house in OLIVINE CITY's north-west.",
                    "OLIVINE CITY.", Have.Item(446), listOf("OLIVINE CITY")),
                entry("SUPER ROD",
                    "The fishing brother's house on ROUTE 12, in KANTO.",
                    "ROUTE 12.", Have.Item(447), listOf("ROUTE 12")),
                entry("SQUIRTBOTTLE",
                    "The flower shop in GOLDENROD CITY, once you have the PLAIN BADGE.",
                    "GOLDENROD CITY.", Have.Item(477), listOf("GOLDENROD CITY")),
                entry("DOWSING MCHN",
                    "A house in ECRUTEAK CITY: say yes.",
                    "ECRUTEAK CITY.", Have.Item(471), listOf("ECRUTEAK CITY")),
                entry("COIN CASE",
                    "Someone in the GOLDENROD or CELADON game corner.",
                    "A game corner.", Have.Item(444),
                    listOf("GOLDENROD CITY", "CELADON CITY")),
                entry("RADIO CARD",
                    "Answer the quiz on the RADIO TOWER's first floor in GOLDENROD CITY.",
                    "GOLDENROD CITY.", Have.Flag(138), listOf("GOLDENROD CITY")),
                entry("EXPN CARD",
                    "The director of LAVENDER TOWN's radio station, once the power's back on.",
                    "LAVENDER TOWN.", Have.Flag(287), listOf("LAVENDER TOWN")),
                entry(wingFB,
                    "The director on the RADIO TOWER's top floor, once TEAM ROCKET is gone from it. " +
                        "The $wingOther comes later, from an old man in PEWTER CITY.",
                    "GOLDENROD CITY.", Have.Item(wingItem), listOf("GOLDENROD CITY")),
                entry(bell,
                    "Beat the five dancers in a row in ECRUTEAK's DANCE THEATER.",
                    "ECRUTEAK CITY.", Have.Item(bellItem), listOf("ECRUTEAK CITY")),
                entry("S.S. TICKET",
                    "PROF. ELM in NEW BARK TOWN, once you've entered the HALL OF FAME.",
                    "NEW BARK TOWN.", Have.Item(456), listOf("NEW BARK TOWN")),
                entry("PASS",
                    "COPYCAT in SAFFRON CITY trades it for the LOST ITEM, which VERMILION's fan club " +
                        "has once you've talked to her after the power's back.",
                    "SAFFRON CITY.", Have.Item(480),
                    listOf("SAFFRON CITY", "VERMILION CITY")),
            ),
        ),
        page("STUCK?",
            section("JOHTO",
                entry("An odd tree blocks ROUTE 36",
                    "Water it with the SQUIRTBOTTLE, from GOLDENROD's flower shop once you have " +
                        "WHITNEY's badge. It's a POKéMON, and the battle starts.",
                    "It wants water.", Have.Item(477), listOf("ROUTE 36")),
                entry("ECRUTEAK's gym won't let me in",
                    "Go down into the BURNED TOWER first: the gym opens after what happens on its " +
                        "lowest floor.",
                    "The tower in town.", areas = listOf("ECRUTEAK CITY")),
                entry("JASMINE isn't in OLIVINE's gym",
                    "She's at the top of the lighthouse with a sick AMPHAROS. Talk to her, get the " +
                        "SECRETPOTION from CIANWOOD's pharmacy, and bring it back to her.",
                    "The lighthouse.", Have.Item(464),
                    listOf("OLIVINE CITY", "CIANWOOD CITY")),
                entry("How do I get to CIANWOOD CITY?",
                    "Over the sea west of OLIVINE CITY: you need SURF.",
                    "Across the water.", areas = listOf("OLIVINE CITY")),
                entry("Someone blocks PRYCE's gym in MAHOGANY TOWN",
                    "After the red GYARADOS at the LAKE OF RAGE, talk to LANCE there, then go into " +
                        "MAHOGANY's souvenir shop. Clearing TEAM ROCKET's hideout behind it moves " +
                        "him (and ends ROUTE 43's toll).",
                    "The LAKE OF RAGE first.", Have.Flag(202),
                    listOf("MAHOGANY TOWN", "LAKE OF RAGE", "ROUTE 43")),
                entry("TEAM ROCKET took the RADIO TOWER",
                    "It starts once you hold the FOG, STORM, MINERAL and GLACIER BADGES. The fake " +
                        "director on the top floor drops the BASEMENT KEY; it opens a door in the " +
                        "GOLDENROD TUNNEL, where the real director gives you the CARD KEY for the " +
                        "tower's third floor.",
                    "Two keys.", Have.Flag(198), listOf("GOLDENROD CITY")),
                entry("The road east of MAHOGANY TOWN, or BLACKTHORN's gym, is blocked",
                    "Both clear once TEAM ROCKET is out of the RADIO TOWER.",
                    "GOLDENROD first.", Have.Flag(198),
                    listOf("MAHOGANY TOWN", "BLACKTHORN CITY")),
                entry("I'm stopped at NEW BARK TOWN's east exit",
                    "After the RISING BADGE, see PROF. ELM, then go to ECRUTEAK, get the $bell in " +
                        "the DANCE THEATER and face $bellBoss. The road to the LEAGUE opens after that.",
                    "A legendary POKéMON.", areas = listOf("NEW BARK TOWN")),
            ),
            section("KANTO",
                entry("The power is out",
                    "Talk to the POWER PLANT's manager, then go into CERULEAN's gym, follow MISTY " +
                        "to ROUTE 25, and beat the grunt on ROUTE 24. The MACHINE PART then turns " +
                        "up in CERULEAN's gym: bring it back to the manager.",
                    "CERULEAN CITY.", Have.Flag(280),
                    listOf("ROUTE 10", "CERULEAN CITY", "ROUTE 24", "ROUTE 25")),
                entry("VIRIDIAN's gym is locked",
                    "Win seven of KANTO's badges, then find BLUE on CINNABAR ISLAND and talk to him.",
                    "CINNABAR ISLAND.",
                    areas = listOf("VIRIDIAN CITY", "CINNABAR ISLAND")),
                entry("A big POKéMON sleeps by DIGLETT'S CAVE",
                    "Play the POKé FLUTE station on your POKéGEAR's radio (it needs the EXPN CARD) " +
                        "and talk to it.",
                    "Music wakes it.", Have.Flag(287), listOf("ROUTE 11")),
                entry("How do I get to MT. SILVER?",
                    "Beat BLUE in VIRIDIAN CITY, then see PROF. OAK in PALLET TOWN: he gives you " +
                        "ROCK CLIMB and has the guard at the LEAGUE's gate let you through to " +
                        "ROUTE 28.",
                    "PROF. OAK.", Have.Flag(299),
                    listOf("PALLET TOWN", "ROUTE 28")),
                entry("When does the S.S. AQUA sail?",
                    "Once you're in the HALL OF FAME and have the S.S. TICKET. After the first trip " +
                        "it leaves OLIVINE on Monday and Friday, VERMILION on Sunday and Wednesday.",
                    "Weekdays.", Have.Item(456),
                    listOf("OLIVINE CITY", "VERMILION CITY")),
            ),
        ),
    )
}

/**
 * Builds the HeartGold guide from the non-SoulSilver pages. The same HEARTGOLD_WORLD builds the
 * boss list and is passed as world, so the trainer numbers captured by the rematch and RED bosses
 * come from the edition this guide describes.
 */
val GUIDE_HEARTGOLD = GameGuide(
    hgPages(soulSilver = false), false, hgBosses(HEARTGOLD_WORLD), world = HEARTGOLD_WORLD)

/**
 * This mirrors GUIDE_HEARTGOLD exactly, except that the pages get soulSilver = true and both the
 * bosses and the world use SOULSILVER_WORLD. Keep the two in step when changing either one.
 */
val GUIDE_SOULSILVER = GameGuide(
    hgPages(soulSilver = true), false, hgBosses(SOULSILVER_WORLD), world = SOULSILVER_WORLD)
