/*
 * Defines the Polished Crystal boss list and tips page, and reads this game's progress out of
 * emulator memory. readPolishedProgress packs event flags, two 16-flag banks and a one-byte time
 * of day into a SaveProgress. pcLeague, pcRematch, polishedBadges and polishedTimeOfDay then query
 * that object through flag and variable. Each boss resolves its trainer lazily through
 * PolishedCrystalWorld.trainer, and guideDexSpecies folds variant-form species numbers back to a
 * base species while this game is active.
 */
package com.garromex.app.companion.data

/**
 * Bosses of Pokémon Polished Crystal: the Johto gyms, the Johto league, the Kanto
 * gyms, the post-game league rematches and Red.
 */
const val PC_BADGE_FLAG = 0x10000       // first of the 16 badge flags
/**
 * This has the same value as PC_BADGE_FLAG. The two do not collide because polishedTimeOfDay reads
 * it through variable, while polishedBadges reads the badge number through flag.
 */
const val PC_VAR_TIME_OF_DAY = 0x10000  // time-of-day variable

/**
 * 0x20000 matches the base of the second flag bank that readPolishedProgress builds.
 */
const val PC_TRADE_FLAG = 0x20000
/**
 * A Johto Elite Four member is done once flag 73, the number given to CHAMPION LANCE, is set, or
 * once their own flag is set.
 */
private fun pcLeague(own: Int): (SaveProgress) -> Boolean = { it.flag(73) || it.flag(own) }

/**
 * The rematch uses the same own flags, 748 to 751, as the first league run, so here they only
 * count once all 16 badge flags are set. Flag 2180, the number given to LANCE's rematch, marks all
 * four rematches done by itself.
 */
private fun pcRematch(own: Int): (SaveProgress) -> Boolean =
    { it.flag(2180) || (it.polishedBadges() == 16 && it.flag(own)) }

/**
 * League entries pass 0 as their number and rely on a doneIf lambda instead. Gyms, the champions
 * and RED pass the flag number directly.
 */
private val BOSSES_POLISHED_CRYSTAL: List<Boss> = listOf(
    pcBoss("LEADER FALKNER", "VIOLET CITY GYM", 740, "FALKNER"),
    pcBoss("LEADER BUGSY", "AZALEA TOWN GYM", 741, "BUGSY"),
    pcBoss("LEADER WHITNEY", "GOLDENROD CITY GYM", 742, "WHITNEY"),
    pcBoss("LEADER MORTY", "ECRUTEAK CITY GYM", 743, "MORTY"),
    pcBoss("LEADER CHUCK", "CIANWOOD CITY GYM", 745, "CHUCK"),
    pcBoss("LEADER JASMINE", "OLIVINE CITY GYM", 744, "JASMINE"),
    pcBoss("LEADER PRYCE", "MAHOGANY TOWN GYM", 746, "PRYCE"),
    pcBoss("LEADER CLAIR", "BLACKTHORN CITY GYM", 747, "CLAIR"),
    pcBoss("ELITE FOUR WILL", "POKéMON LEAGUE", 0, "WILL", pcLeague(748)),
    pcBoss("ELITE FOUR KOGA", "POKéMON LEAGUE", 0, "KOGA", pcLeague(749)),
    pcBoss("ELITE FOUR BRUNO", "POKéMON LEAGUE", 0, "BRUNO", pcLeague(750)),
    pcBoss("ELITE FOUR KAREN", "POKéMON LEAGUE", 0, "KAREN", pcLeague(751)),
    pcBoss("CHAMPION LANCE", "POKéMON LEAGUE", 73, "LANCE"),
    pcBoss("LEADER BROCK", "PEWTER CITY GYM", 753, "BROCK"),
    pcBoss("LEADER MISTY", "CERULEAN CITY GYM", 754, "MISTY"),
    pcBoss("LEADER LT. SURGE", "VERMILION CITY GYM", 755, "LT_SURGE"),
    pcBoss("LEADER ERIKA", "CELADON CITY GYM", 756, "ERIKA"),
    pcBoss("LEADER JANINE", "FUCHSIA CITY GYM", 757, "JANINE"),
    pcBoss("LEADER SABRINA", "SAFFRON CITY GYM", 758, "SABRINA"),
    pcBoss("LEADER BLAINE", "SEAFOAM ISLANDS GYM", 759, "BLAINE"),
    pcBoss("LEADER BLUE", "VIRIDIAN CITY GYM", 760, "BLUE"),
    pcBoss("ELITE FOUR WILL, REMATCH", "POKéMON LEAGUE, all 16 badges", 0, "WILL_2", pcRematch(748)),
    pcBoss("ELITE FOUR KOGA, REMATCH", "POKéMON LEAGUE, all 16 badges", 0, "KOGA_2", pcRematch(749)),
    pcBoss("ELITE FOUR BRUNO, REMATCH", "POKéMON LEAGUE, all 16 badges", 0, "BRUNO_2", pcRematch(750)),
    pcBoss("ELITE FOUR KAREN, REMATCH", "POKéMON LEAGUE, all 16 badges", 0, "KAREN_2", pcRematch(751)),
    pcBoss("CHAMPION LANCE, REMATCH", "POKéMON LEAGUE, all 16 badges", 2180, "LANCE_2"),
    pcBoss("RED", "SILVER CAVE", 351, "RED"),
)

/**
 * The trainer lambda runs PolishedCrystalWorld.trainer(key) only when it is called, not when the
 * list is built.
 */
private fun pcBoss(
    title: String,
    where: String,
    done: Int,
    key: String,
    doneIf: ((SaveProgress) -> Boolean)? = null,
) = Boss(title, where, done, doneIf = doneIf) { PolishedCrystalWorld.trainer(key) }

/**
 * Entries without a Have.Item only explain; the RED entry ties its answer to item 542.
 */
val GUIDE_POLISHED_CRYSTAL: GameGuide = GameGuide(pages = listOf(
    page("TIPS",
        section("WILD POKéMON",
            entry("Why did the POKéMON on this route change?",
                "The game has four times of day on its clock: morning from 5 AM, day " +
                    "from 9 AM, evening from 5 PM and night from 9 PM. Grass and caves have " +
                    "a list for the morning, the day and the night, and the evening uses " +
                    "the night's. HERE shows the list for the time your game's clock says.",
                "Look at the clock."),
            entry("Why are the wild POKéMON here close to my level?",
                "Some side areas set their wild POKéMON's levels by how many badges you " +
                    "have, among them the coasts off ROUTE 32 to 35, QUIET CAVE, YELLOW " +
                    "FOREST and the ORANGE ISLANDS. HERE already shows the levels for the " +
                    "badges you hold.",
                "It depends on your badges."),
            entry("Why does surfing find higher levels than HERE's slot says?",
                "While surfing, a wild POKéMON is often one to four levels over its " +
                    "slot's level. HERE's levels for SURFING include that."),
            entry("Why do some trees never have the rare POKéMON?",
                "Each tree you HEADBUTT is common, rare or almost empty, picked from " +
                    "where the tree stands and your trainer ID. HERE lists both tables; try " +
                    "every tree on a route to find the rare ones.",
                "It has to do with your trainer ID."),
            entry("Which rod catches what at the shore?",
                "On the shore's GOOD ROD and SUPER ROD lists one slot changes with the " +
                    "clock: CORSOLA in the morning and day, STARYU in the evening and at " +
                    "night. HERE shows the one for now."),
        ),
        section("AFTER THE LEAGUE",
            entry("Is the POKéMON LEAGUE harder the second time?",
                "With all 16 badges, the ELITE FOUR and LANCE use much stronger teams. " +
                    "NEXT BOSS lists them after the Kanto gyms.", "Come back with every badge."),
            entry("What does RED give me?",
                "After the battle in SILVER CAVE, RED hands you the MYSTICTICKET. Show " +
                    "it at the ferry gate in VERMILION CITY for a trip to an island with " +
                    "one more trainer waiting at its top.", "A key item.", Have.Item(542)),
        ),
    ),
), bosses = BOSSES_POLISHED_CRYSTAL, world = PolishedCrystalWorld, bossesFromProgress = false)

/**
 * Polished Crystal's progress: the event flags, the badge and trade flag banks and
 * the time-of-day variable, all read from WRAM bank 1.
 */
fun readPolishedProgress(r: MemoryReader): SaveProgress {
    // Reads one byte for the time of day, from the same WRAM bank 1 as the flags and badge banks
    // below.
    val timeOfDay = r.readCoreMemory(wramx(0x01, 0xD26F), 1)
    // 0x120 bytes of event flags, which hold up to 2304 bits.
    val flags = r.readCoreMemory(wramx(0x01, 0xDA5A), 0x120)
    // Each bank reads 2 bytes, 16 bits, matching the count of 16 in its SaveBank. The badge bank
    // starts at PC_BADGE_FLAG and the other at PC_TRADE_FLAG.
    val banks = listOf(
        SaveBank(0x10000, 0, 16) to r.readCoreMemory(wramx(0x01, 0xD7EE), 2),
        SaveBank(0x20000, 0, 16) to r.readCoreMemory(wramx(0x01, 0xD9E0), 2),
    )
    // The one-byte time of day is paired with a zero byte to fill a two-byte entry for the
    // variable bank based at PC_VAR_TIME_OF_DAY.
    val vars = listOf(SaveBank(0x10000, 0, 1) to byteArrayOf(timeOfDay[0], 0))
    // The second argument is an empty byte array, so this game supplies nothing for that part of
    // SaveProgress.
    return SaveProgress(flags, byteArrayOf(), banks, vars)
}

/** Variant-form species above 291 map to their base species (the form's high byte). */
fun guideDexSpecies(species: Int): Int =
    if (activeGame == GameKind.POLISHED_CRYSTAL && species > 291)
        /**
         * Species 292 reads entry 0 of polishedVariantForms. An entry of 0x0102 yields 1, its high
         * byte. When the index falls past the table, the species number is returned unchanged.
         */
        polishedVariantForms.getOrNull(species - 292)?.shr(8) ?: species
    else species

/**
 * Counts how many of flags 0x10000 to 0x1000F are set, giving a result from 0 to 16.
 */
fun SaveProgress.polishedBadges() =
    (0 until 16).count { flag(PC_BADGE_FLAG + it) }

/**
 * Returns 1 when the progress is null, when the variable is missing, or when its value lies
 * outside 0 to 3. For example, a stored 5 becomes 1.
 */
fun SaveProgress?.polishedTimeOfDay() = (this?.variable(PC_VAR_TIME_OF_DAY)?.takeIf { it in 0..3 } ?: 1)
