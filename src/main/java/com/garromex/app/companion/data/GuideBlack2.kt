/*
 * Builds the BLACK 2 and WHITE 2 guides from one function that takes only the world, since both
 * games share the same leaders. Each boss made through sequelBoss carries a variantsFor function
 * that, given the save progress, returns a NORMAL and a CHALLENGE team keyed by the trainer key
 * and that key with "_C". Gyms keep their base keys, while the ELITE FOUR and CHAMPION IRIS move
 * to their "_2" keys once B2W2_FLAG_CLEARED is set. GHETSIS alone goes through gen5Boss, with no
 * variants set here. A BOSSES tips section explains the two teams.
 */
package com.garromex.app.companion.data

// BLACK 2 / WHITE 2 guide: tips, where to find the HMs and key items,
// and the bosses with their normal and CHALLENGE MODE teams.

// Key items.
private const val B2W2_BICYCLE = 450
private const val B2W2_DOWSING_MCHN = 471
private const val B2W2_SUPER_ROD = 447
/**
 * Key items that only these games list; like the others, each is looked up in the bag set through
 * Have.Item.
 */
private const val B2W2_COLRESS_MCHN = 635
private const val B2W2_DNA_SPLICERS = 628
private const val B2W2_REVEAL_GLASS = 638

// HM01..HM06.
private const val B2W2_HM01 = 420

// Flags: the finished story, GHETSIS and the first ELITE FOUR member.
const val B2W2_FLAG_CLEARED = 2400
/**
 * Clear flag for GHETSIS, handed straight to gen5Boss rather than derived from an index like the
 * gyms.
 */
const val B2W2_FLAG_GHETSIS = 885
/**
 * The ELITE FOUR clear flags are this plus 0 to 3, so 2407 for SHAUNTAL up to 2410 for CAITLIN.
 */
const val B2W2_FLAG_E4 = 2407

/**
 * Returns a function rather than a list, so the teams are chosen again for each save progress
 * passed in. With rematch on and the story flag set, key "IRIS" becomes "IRIS_2", giving NORMAL
 * "IRIS_2" and CHALLENGE "IRIS_2_C". With either condition missing, it gives NORMAL "IRIS" and
 * CHALLENGE "IRIS_C". The "_C" suffix is always appended after any "_2".
 */
private fun sequelTeams(world: Gen5World, key: String, rematch: Boolean):
    (SaveProgress) -> List<Pair<String, Int>> = { p ->
    // "_C" is the CHALLENGE MODE team; with rematch on, the "_2" teams
    // take over once the story is finished.
    var s = key
    if (rematch && p.flag(B2W2_FLAG_CLEARED)) s += "_2"
    listOf(
        "NORMAL" to world.trainer(s),
        "CHALLENGE" to world.trainer("${s}_C")
    )
}

/**
 * rematch defaults to false, which keeps the gyms on their base keys for every save; only the
 * ELITE FOUR and IRIS pass true.
 */
private fun sequelBoss(world: Gen5World, title: String, where: String,
    key: String, done: Int, rematch: Boolean = false): Boss =
    Boss(title, where, done, variantsFor = sequelTeams(world, key, rematch)) {
        // This trailing trainer lambda ignores the progress and always returns the base key's
        // trainer, so it never moves to the "_2" or "_C" teams; those come only from variantsFor.
        world.trainer(key)
    }

// Gyms clear at flags 0x20000 + index.
private fun b2w2Gym(world: Gen5World, title: String, where: String,
    key: String, index: Int): Boss =
    sequelBoss(world, title, where, key, 0x20000 + index)

// The ELITE FOUR clears at the story flags from B2W2_FLAG_E4; CHAMPION
// IRIS clears when the game is finished. Both gate to the rematch teams.
private fun b2w2Elite(world: Gen5World, title: String, key: String,
    index: Int): Boss =
    sequelBoss(world, title, "POKéMON LEAGUE", key,
        B2W2_FLAG_E4 + index, rematch = true)

/**
 * Gyms take flags 0x20000 to 0x20007 from indices 0 to 7 in list order. GHETSIS sits after the
 * eighth gym and before the ELITE FOUR, and CHAMPION IRIS comes last.
 */
private fun b2w2Bosses(world: Gen5World): List<Boss> = listOf(
    b2w2Gym(world, "LEADER CHEREN", "ASPERTIA CITY GYM", "CHEREN", 0),
    b2w2Gym(world, "LEADER ROXIE", "VIRBANK CITY GYM", "ROXIE", 1),
    b2w2Gym(world, "LEADER BURGH", "CASTELIA CITY GYM", "BURGH", 2),
    b2w2Gym(world, "LEADER ELESA", "NIMBASA CITY GYM", "ELESA", 3),
    b2w2Gym(world, "LEADER CLAY", "DRIFTVEIL CITY GYM", "CLAY", 4),
    b2w2Gym(world, "LEADER SKYLA", "MISTRALTON CITY GYM", "SKYLA", 5),
    b2w2Gym(world, "LEADER DRAYDEN", "OPELUCID CITY GYM", "DRAYDEN", 6),
    b2w2Gym(world, "LEADER MARLON", "HUMILAU CITY GYM", "MARLON", 7),
    gen5Boss(world, "GHETSIS", "GIANT CHASM", "GHETSIS", B2W2_FLAG_GHETSIS),
    b2w2Elite(world, "ELITE FOUR SHAUNTAL", "SHAUNTAL", 0),
    b2w2Elite(world, "ELITE FOUR GRIMSLEY", "GRIMSLEY", 1),
    b2w2Elite(world, "ELITE FOUR MARSHAL", "MARSHAL", 2),
    b2w2Elite(world, "ELITE FOUR CAITLIN", "CAITLIN", 3),
    sequelBoss(world, "CHAMPION IRIS", "POKéMON LEAGUE", "IRIS",
        B2W2_FLAG_CLEARED, rematch = true),
)

/**
 * Same mapping as the BLACK guide's hm: HM n is item B2W2_HM01 + n - 1, so HM05 WATERFALL is 424.
 */
private fun hm(n: Int, move: String, answer: String, hint: String,
    areas: List<String>) = entry(
    "HM${n.pad(2)} $move", answer, hint,
    have = Have.Item(B2W2_HM01 + (n - 1)), areas = areas)

/**
 * Both games get identical pages and boss lists, differing only in the world their trainers are
 * read from.
 */
val GUIDE_BLACK2: GameGuide = b2w2Guide(BLACK2_WORLD)
val GUIDE_WHITE2: GameGuide = b2w2Guide(WHITE2_WORLD)

private fun b2w2Guide(world: Gen5World): GameGuide {
    // Built first and handed to GameGuide with the pages. Every trainer lookup in this list,
    // including those done later by the variantsFor functions, goes to this same world.
    val bosses = b2w2Bosses(world)
    val pages = listOf(
        page("TIPS",
            section("WILD POKéMON",
                entry("Why did the POKéMON here change?",
                    "Some places change their POKéMON with the seasons, and the seasons follow the month: January, May and September are spring, February, June and October summer, March, July and November autumn, April, August and December winter. HERE shows this month's list, by your DS clock (your device's).",
                    "Look at the calendar."),
                entry("What about the dark grass and the grass that shakes?",
                    "Dark grass, grass that shakes and water that ripples each hold POKéMON of their own, often stronger or rarer than the plain grass around them.",
                    "They're not the plain grass.")),
            section("BOSSES",
                entry("Why does NEXT BOSS show two teams?",
                    "Every leader, the ELITE FOUR and the CHAMPION bring one team in the normal game and a bigger one with CHALLENGE MODE on. Easy mode uses the normal team at lower levels.",
                    "It depends on the game's mode."),
                entry("Do the ELITE FOUR change after the ending?",
                    "Yes. Once you have entered the HALL OF FAME, the ELITE FOUR and the CHAMPION come back with stronger teams, and NEXT BOSS shows those.",
                    "Think about the HALL OF FAME."))),
        page("WHERE IS",
            section("HMs",
                hm(1, "CUT", "Someone hands it to you in VIRBANK CITY.",
                    "VIRBANK CITY.", listOf("VIRBANK CITY")),
                hm(2, "FLY", "Someone hands it to you on ROUTE 5.",
                    "ROUTE 5.", listOf("ROUTE 5")),
                hm(3, "SURF", "Someone hands it to you on ROUTE 6.",
                    "ROUTE 6.", listOf("ROUTE 6")),
                hm(4, "STRENGTH", "Someone in the CASTELIA SEWERS gives it to you.",
                    "CASTELIA SEWERS.", listOf("CASTELIA SEWERS")),
                hm(5, "WATERFALL", "Someone in VICTORY ROAD gives it to you.",
                    "VICTORY ROAD.", listOf("VICTORY ROAD")),
                hm(6, "DIVE", "Someone in UNDELLA TOWN gives it to you.",
                    "UNDELLA TOWN.", listOf("UNDELLA TOWN"))),
            section("KEY ITEMS",
                entry("BICYCLE", "Someone hands it to you in CASTELIA CITY.",
                    "CASTELIA CITY.", Have.Item(B2W2_BICYCLE),
                    listOf("CASTELIA CITY")),
                entry("DOWSING MCHN", "Someone hands it to you at CASTELIA GATE.",
                    "CASTELIA GATE.", Have.Item(B2W2_DOWSING_MCHN),
                    listOf("CASTELIA GATE")),
                entry("SUPER ROD", "Someone in NUVEMA TOWN gives it to you.",
                    "NUVEMA TOWN.", Have.Item(B2W2_SUPER_ROD),
                    listOf("NUVEMA TOWN")),
                entry("COLRESS MCHN", "Someone hands it to you on ROUTE 22.",
                    "ROUTE 22.", Have.Item(B2W2_COLRESS_MCHN),
                    listOf("ROUTE 22")),
                entry("DNA SPLICERS", "You get them in the GIANT CHASM.",
                    "GIANT CHASM.", Have.Item(B2W2_DNA_SPLICERS),
                    listOf("GIANT CHASM")),
                entry("REVEAL GLASS", "You get it at the ABUNDANT SHRINE.",
                    "ABUNDANT SHRINE.", Have.Item(B2W2_REVEAL_GLASS),
                    listOf("ABUNDANT SHRINE")))))
    return GameGuide(pages, false, bosses = bosses, world = world)
}
