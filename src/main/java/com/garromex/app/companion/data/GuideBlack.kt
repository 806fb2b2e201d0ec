/*
 * Builds the BLACK and WHITE guides from one function, so the two differ only in the world passed
 * in and the name of the eighth leader. bwGuide pairs fixed TIPS and WHERE IS pages with the boss
 * list from bwBosses. Gym and ELITE FOUR entries get their clear flags from a base plus an index.
 * The ELITE FOUR choose their team key from the save progress each time their trainer lambda runs.
 * HM entries take their item number from HM01 plus the HM number, which treats the HM items as
 * numbered in a row.
 */
package com.garromex.app.companion.data

// BLACK / WHITE guide: tips, where to find the HMs and key items, and
// the bosses. The two games differ only in the eighth leader.

// Key items.
private const val BW_BICYCLE = 450
/**
 * Item numbers wrapped in Have.Item, which GuideContext.has answers by looking for them in the bag
 * set; with no bag it answers false.
 */
private const val BW_DOWSING_MCHN = 471
private const val BW_SUPER_ROD = 447

// HM01 for the HM pages.
private const val BW_HM01 = 420

// Flags: the first ELITE FOUR member, and the trainer flags.
const val BW_FLAG_E4 = 2409
const val BW_TRAINER_FLAGS = 1420

// Gyms clear at flags 0x20000 + index.
private fun bwGym(world: Gen5World, title: String, where: String,
    key: String, index: Int): Boss =
    gen5Boss(world, title, where, key, 0x20000 + index)

// The ELITE FOUR clear at the flags from BW_FLAG_E4; once flag 0x30000
// is set they use their _2 teams.
private fun bwElite(world: Gen5World, title: String, key: String,
    index: Int): Boss =
    Boss(
        title, "POKéMON LEAGUE", BW_FLAG_E4 + index,
        trainer = { p -> eliteTrainer(world, key, p) })

/**
 * Runs each time the boss's trainer is asked for with a save progress, so the team switches as
 * soon as flag 0x30000 is set, without rebuilding the boss list. For key "SHAUNTAL" it returns the
 * trainer for "SHAUNTAL_2" once that flag is set, and for "SHAUNTAL" before.
 */
private fun eliteTrainer(world: Gen5World, key: String,
    p: SaveProgress): Int {
    val rematch = p.flag(0x30000)
    return world.trainer(if (rematch) "${key}_2" else key)
}

/**
 * The list runs gyms at index 0 to 7, then the ELITE FOUR, then N and GHETSIS. leader8 is both the
 * title suffix and the trainer key, so "DRAYDEN" gives title "LEADER DRAYDEN", key "DRAYDEN" and
 * clear flag 0x20007.
 */
private fun bwBosses(world: Gen5World, leader8: String): List<Boss> {
    // STRIATON uses flag 0x20000 directly, the same flag bwGym would give index 0, so the
    // remaining gyms start at index 1.
    return listOf(
    // STRIATON CITY has three leaders; you battle the one whose type
    // beats your first POKéMON, so all three teams are listed.
    Boss("STRIATON GYM LEADER", "STRIATON CITY GYM", 0x20000,
        variants = listOf(
            "CHILI" to world.trainer("CHILI"),
            "CRESS" to world.trainer("CRESS"),
            "CILAN" to world.trainer("CILAN")),
        trainer = { world.trainer("CHILI") }),
    bwGym(world, "LEADER LENORA", "NACRENE CITY GYM", "LENORA", 1),
    bwGym(world, "LEADER BURGH", "CASTELIA CITY GYM", "BURGH", 2),
    bwGym(world, "LEADER ELESA", "NIMBASA CITY GYM", "ELESA", 3),
    bwGym(world, "LEADER CLAY", "DRIFTVEIL CITY GYM", "CLAY", 4),
    bwGym(world, "LEADER SKYLA", "MISTRALTON CITY GYM", "SKYLA", 5),
    bwGym(world, "LEADER BRYCEN", "ICIRRUS CITY GYM", "BRYCEN", 6),
    bwGym(world, "LEADER $leader8", "OPELUCID CITY GYM", leader8, 7),
    bwElite(world, "ELITE FOUR SHAUNTAL", "SHAUNTAL", 0),
    bwElite(world, "ELITE FOUR GRIMSLEY", "GRIMSLEY", 1),
    bwElite(world, "ELITE FOUR MARSHAL", "MARSHAL", 2),
    bwElite(world, "ELITE FOUR CAITLIN", "CAITLIN", 3),
    // N and GHETSIS are both checked against flag 0x30000.
    gen5Boss(world, "N", "N's CASTLE", "N", 0) {
            p -> p.flag(0x30000)
    },
    gen5Boss(world, "GHETSIS", "N's CASTLE", "GHETSIS",
        0) { p -> p.flag(0x30000) }
    )
}

/**
 * HM n maps to item BW_HM01 + n - 1, so HM01 is 420 and HM06 is 425; the entry counts as had when
 * that item is in the bag.
 */
private fun hm(n: Int, move: String, answer: String, hint: String,
    areas: List<String>) = entry(
    "HM${n.pad(2)} $move", answer, hint,
    have = Have.Item(BW_HM01 + (n - 1)), areas = areas)

/**
 * BLACK and WHITE share every page and every boss but the eighth leader: DRAYDEN here and IRIS in
 * WHITE.
 */
val GUIDE_BLACK: GameGuide = bwGuide(BLACK_WORLD, "DRAYDEN")
val GUIDE_WHITE: GameGuide = bwGuide(WHITE_WORLD, "IRIS")

/**
 * The bosses are built before the pages and passed alongside them. The page text is fixed, and
 * only entries with a Have.Item depend on the save, through the bag check in GuideContext.has.
 */
private fun bwGuide(world: Gen5World, leader8: String): GameGuide {
    val bosses = bwBosses(world, leader8)
    val pages = listOf(
        page("TIPS",
            section("WILD POKéMON",
                entry("Why did the POKéMON here change?",
                    "Some places change their POKéMON with the seasons, and the seasons follow the month: January, May and September are spring, February, June and October summer, March, July and November autumn, April, August and December winter. HERE shows this month's list, by your DS clock (your device's).",
                    "Look at the calendar."),
                entry("What about the dark grass and the grass that shakes?",
                    "Dark grass, grass that shakes and water that ripples each hold POKéMON of their own, often stronger or rarer than the plain grass around them.",
                    "They're not the plain grass.")),
            section("GYMS",
                entry("Which STRIATON CITY leader will I battle?",
                    "The one whose type beats your first POKéMON's: CHILI (fire) if you picked SNIVY, CRESS (water) if you picked TEPIG, CILAN (grass) if you picked OSHAWOTT. NEXT BOSS shows all three teams.",
                    "It depends on your first POKéMON."))),
        page("WHERE IS",
            section("HMs",
                hm(1, "CUT", "Someone hands it to you in STRIATON CITY.",
                    "STRIATON CITY.", listOf("STRIATON CITY")),
                hm(2, "FLY", "Someone hands it to you in DRIFTVEIL CITY.",
                    "DRIFTVEIL CITY.", listOf("DRIFTVEIL CITY")),
                hm(3, "SURF", "Someone hands it to you in TWIST MOUNTAIN.",
                    "TWIST MOUNTAIN.", listOf("TWIST MOUNTAIN")),
                hm(4, "STRENGTH", "Someone in NIMBASA CITY gives it to you.",
                    "NIMBASA CITY.", listOf("NIMBASA CITY")),
                hm(5, "WATERFALL", "It's an item ball on ROUTE 18.",
                    "ROUTE 18.", listOf("ROUTE 18")),
                hm(6, "DIVE", "Someone in UNDELLA TOWN gives it to you.",
                    "UNDELLA TOWN.", listOf("UNDELLA TOWN"))),
            section("KEY ITEMS",
                entry("BICYCLE", "Someone hands it to you in NIMBASA CITY.",
                    "NIMBASA CITY.", Have.Item(BW_BICYCLE),
                    listOf("NIMBASA CITY")),
                entry("DOWSING MCHN", "Someone hands it to you in NACRENE CITY.",
                    "NACRENE CITY.", Have.Item(BW_DOWSING_MCHN),
                    listOf("NACRENE CITY")),
                entry("SUPER ROD", "Someone in NUVEMA TOWN gives it to you.",
                    "NUVEMA TOWN.", Have.Item(BW_SUPER_ROD),
                    listOf("NUVEMA TOWN")))))
    return GameGuide(pages, false, bosses = bosses, world = world)
}
