/*
 * Builds the guide data for two Crystal builds and reads their progress from emulator memory. Each
 * build has its own boss list, whose entries pair a completion test with a team that is looked up
 * only when the Boss asks for it, from CrystalWorld or CrystalLegacyWorld. Both builds share one
 * tips page. readCrystalProgress reads event flags, badges, trade flags and the time of day
 * through a CrystalGuideRam layout. It files badges and trade flags under the CR_BADGE_FLAG and
 * CR_TRADE_FLAG ids, so boss tests can call flag(CR_BADGE_FLAG + n). crystalTimeOfDay then reads
 * the time back out of the variable bank.
 */
package com.garromex.app.companion.data

// Ids of the values read from outside the event-flag block.
const val CR_VAR_TIME_OF_DAY = 0x10000

/**
 * Base id of the 16 badge flags, from CR_BADGE_FLAG + 0 to CR_BADGE_FLAG + 15. It has the same
 * value as CR_VAR_TIME_OF_DAY, but that one is read as a variable, not a flag.
 */
internal const val CR_BADGE_FLAG = 0x10000

/**
 * Base id of the trade flags, of which there are tradeBytes * 8 (8 with the default layouts).
 */
const val CR_TRADE_FLAG = 0x20000

// Where the guide reads a Crystal save in WRAM.
private val CRYSTAL_GUIDE_RAM = CrystalGuideRam(0xDA72, 256, 0xD269, 0xD857, 0xD960, 1)

// The same, for the legacy Crystal build.
val CRYSTAL_LEGACY_GUIDE_RAM = CrystalGuideRam(0xDA7D, 256, 0xD274, 0xD862, 0xD96B, 1)

/**
 * Elite Four entries pass doneFlag 0 and are judged by doneIf alone. RED counts as done only when
 * flag 68 and flag 0x762 are both set.
 */
private val BOSSES_CRYSTAL = listOf(
    crBoss("LEADER FALKNER", "VIOLET CITY GYM", 1213, "FALKNER"),
    crBoss("LEADER BUGSY", "AZALEA TOWN GYM", 1214, "BUGSY"),
    crBoss("LEADER WHITNEY", "GOLDENROD CITY GYM", 1215, "WHITNEY"),
    crBoss("LEADER MORTY", "ECRUTEAK CITY GYM", 1216, "MORTY"),
    crBoss("LEADER CHUCK", "CIANWOOD CITY GYM", 1218, "CHUCK"),
    crBoss("LEADER JASMINE", "OLIVINE CITY GYM", 1217, "JASMINE"),
    crBoss("LEADER PRYCE", "MAHOGANY TOWN GYM", 1219, "PRYCE"),
    crBoss("LEADER CLAIR", "BLACKTHORN CITY GYM", 1220, "CLAIR"),
    crBoss("ELITE FOUR WILL", "POKéMON LEAGUE", 0, "WILL", doneIf = crLeague(1464)),
    crBoss("ELITE FOUR KOGA", "POKéMON LEAGUE", 0, "KOGA", doneIf = crLeague(1465)),
    crBoss("ELITE FOUR BRUNO", "POKéMON LEAGUE", 0, "BRUNO", doneIf = crLeague(1466)),
    crBoss("ELITE FOUR KAREN", "POKéMON LEAGUE", 0, "KAREN", doneIf = crLeague(1467)),
    crBoss("CHAMPION LANCE", "POKéMON LEAGUE", 68, "LANCE"),
    crBoss("LEADER BROCK", "PEWTER CITY GYM", 1221, "BROCK"),
    crBoss("LEADER MISTY", "CERULEAN CITY GYM", 1222, "MISTY"),
    crBoss("LEADER LT. SURGE", "VERMILION CITY GYM", 1223, "LT_SURGE"),
    crBoss("LEADER ERIKA", "CELADON CITY GYM", 1224, "ERIKA"),
    crBoss("LEADER JANINE", "FUCHSIA CITY GYM", 1225, "JANINE"),
    crBoss("LEADER SABRINA", "SAFFRON CITY GYM", 1226, "SABRINA"),
    crBoss("LEADER BLAINE", "SEAFOAM ISLANDS GYM", 1227, "BLAINE"),
    crBoss("LEADER BLUE", "VIRIDIAN CITY GYM", 1228, "BLUE"),
    crBoss("RED", "MT. SILVER", doneFlag = 0, trainer = "RED",
        doneIf = { it.flag(68) && it.flag(0x762) }),
)

/** An Elite Four member counts as beaten once the champion is, or on their own flag. */
private fun crLeague(own: Int): (SaveProgress) -> Boolean = { it.flag(68) || it.flag(own) }

/**
 * The team is a lambda that ignores the save and resolves CrystalWorld.trainer(trainer) only when
 * it is called.
 */
private fun crBoss(
    title: String,
    where: String,
    doneFlag: Int,
    trainer: String,
    doneIf: ((SaveProgress) -> Boolean)? = null,
) = Boss(
    title, where, doneFlag, doneIf = doneIf,
    trainer = { CrystalWorld.trainer(trainer) },
)

/**
 * The same page object is used by both GUIDE_CRYSTAL and GUIDE_CRYSTAL_LEGACY.
 */
private val CRYSTAL_TIPS = page(
    "TIPS",
    section(
        "WILD POKéMON",
        entry(
            "Why did the POKéMON on this route change?",
            "The game's clock has three times of day: morning from 4 AM, day from 10 AM and night from 6 PM. Grass and caves have a list for each, and HERE shows the one for the time your game's clock says.",
            "Look at the clock.",
        ),
        entry(
            "Why do some trees never have the rare POKéMON?",
            "Each tree you HEADBUTT is common, rare or almost empty, picked from where the tree stands and your trainer ID. HERE lists both tables; try every tree on a route to find the rare ones.",
            "It has to do with your trainer ID.",
        ),
    ),
)

/**
 * Passes CrystalWorld as the world, so this guide's teams and its world data come from the same
 * source.
 */
val GUIDE_CRYSTAL = GameGuide(
    listOf(CRYSTAL_TIPS),
    false,
    BOSSES_CRYSTAL,
    world = CrystalWorld,
)

/**
 * The list matches BOSSES_CRYSTAL with two differences: CHUCK, JASMINE and PRYCE get badge-scaled
 * teams, and RED is done on the plain flag 2001 rather than on a predicate.
 */
private val BOSSES_CRYSTAL_LEGACY = listOf(
    clBoss("LEADER FALKNER", "VIOLET CITY GYM", 1213, "FALKNER"),
    clBoss("LEADER BUGSY", "AZALEA TOWN GYM", 1214, "BUGSY"),
    clBoss("LEADER WHITNEY", "GOLDENROD CITY GYM", 1215, "WHITNEY"),
    clBoss("LEADER MORTY", "ECRUTEAK CITY GYM", 1216, "MORTY"),
    clScaledBoss("LEADER CHUCK", "CIANWOOD CITY GYM", 1218, "CHUCK"),
    clScaledBoss("LEADER JASMINE", "OLIVINE CITY GYM", 1217, "JASMINE"),
    clScaledBoss("LEADER PRYCE", "MAHOGANY TOWN GYM", 1219, "PRYCE"),
    clBoss("LEADER CLAIR", "BLACKTHORN CITY GYM", 1220, "CLAIR"),
    clBoss("ELITE FOUR WILL", "POKéMON LEAGUE", doneFlag = 0, "WILL", doneIf = clLeague(1464)),
    clBoss("ELITE FOUR KOGA", "POKéMON LEAGUE", doneFlag = 0, "KOGA", doneIf = clLeague(1465)),
    clBoss("ELITE FOUR BRUNO", "POKéMON LEAGUE", doneFlag = 0, "BRUNO", doneIf = clLeague(1466)),
    clBoss("ELITE FOUR KAREN", "POKéMON LEAGUE", doneFlag = 0, "KAREN", doneIf = clLeague(1467)),
    clBoss("CHAMPION LANCE", "POKéMON LEAGUE", 68, "LANCE"),
    clBoss("LEADER BROCK", "PEWTER CITY GYM", 1221, "BROCK"),
    clBoss("LEADER MISTY", "CERULEAN CITY GYM", 1222, "MISTY"),
    clBoss("LEADER LT. SURGE", "VERMILION CITY GYM", 1223, "LT_SURGE"),
    clBoss("LEADER ERIKA", "CELADON CITY GYM", 1224, "ERIKA"),
    clBoss("LEADER JANINE", "FUCHSIA CITY GYM", 1225, "JANINE"),
    clBoss("LEADER SABRINA", "SAFFRON CITY GYM", 1226, "SABRINA"),
    clBoss("LEADER BLAINE", "SEAFOAM ISLANDS GYM", 1227, "BLAINE"),
    clBoss("LEADER BLUE", "VIRIDIAN CITY GYM", 1228, "BLUE"),
    clBoss("RED", "MT. SILVER", doneFlag = 2001, "RED"),
)

// The team depends on the badges held: with 5 or 6 the leader has its own.
private fun clScaledBoss(title: String, where: String, doneFlag: Int, trainer: String) =
    Boss(
        title, where, doneFlag,
        trainer = { p ->
            var id = trainer
            val badges = (0..15).count { p.flag(CR_BADGE_FLAG + it) }
            when (badges) {
                // The badge count is the number of set flags among the 16 badge flags. With 5
                // badges CHUCK becomes "CHUCK_6", and with 6 badges "CHUCK_7". Any other count,
                // such as 0 or 7, keeps the plain id.
                5 -> id = "${trainer}_6"
                6 -> id = "${trainer}_7"
            }
            CrystalLegacyWorld.trainer(id)
        },
    )

/**
 * Same rule as crLeague; an Elite Four member is done if flag 68 or its own flag is set.
 */
private fun clLeague(own: Int): (SaveProgress) -> Boolean = { it.flag(68) || it.flag(own) }

/**
 * Like crBoss, but the team is resolved from CrystalLegacyWorld.
 */
private fun clBoss(
    title: String,
    where: String,
    doneFlag: Int,
    trainer: String,
    doneIf: ((SaveProgress) -> Boolean)? = null,
) = Boss(
    title, where, doneFlag, doneIf = doneIf,
    trainer = { CrystalLegacyWorld.trainer(trainer) },
)

/**
 * Shares CRYSTAL_TIPS with GUIDE_CRYSTAL but uses the legacy bosses and world.
 */
val GUIDE_CRYSTAL_LEGACY = GameGuide(
    listOf(CRYSTAL_TIPS),
    false,
    BOSSES_CRYSTAL_LEGACY,
    world = CrystalLegacyWorld,
)

// Addresses from 0xD000 up lie in switchable WRAM bank 1.
private fun crRam(addr: Int): Long = if (addr >= 0xD000) wramx(1, addr) else addr.toLong()

/**
 * Every address goes through crRam, so only fields at 0xD000 or above are read from WRAM bank 1.
 * The default layout is CRYSTAL_GUIDE_RAM; pass CRYSTAL_LEGACY_GUIDE_RAM for the legacy build.
 */
fun readCrystalProgress(r: MemoryReader, ram: CrystalGuideRam = CRYSTAL_GUIDE_RAM): SaveProgress {
    // Only the first byte is used, as the time-of-day variable.
    val time = r.readCoreMemory(crRam(ram.timeOfDay), 1)
    // With the default layouts this reads 256 bytes of event flags.
    val flags = r.readCoreMemory(crRam(ram.eventFlags), ram.eventBytes)
    // The 2 badge bytes give 16 flags from CR_BADGE_FLAG, and the tradeBytes trade bytes give
    // tradeBytes * 8 flags from CR_TRADE_FLAG.
    val trades = listOf(
        SaveBank(CR_BADGE_FLAG, 0, 16) to r.readCoreMemory(crRam(ram.badges), 2),
        SaveBank(CR_TRADE_FLAG, 0, ram.tradeBytes * 8) to r.readCoreMemory(crRam(ram.tradeFlags), ram.tradeBytes),
    )
    // The second bank is left empty. The time byte is stored followed by a zero byte, making a
    // two-byte value under CR_VAR_TIME_OF_DAY.
    return SaveProgress(flags, ByteArray(0), trades,
        listOf(SaveBank(CR_VAR_TIME_OF_DAY, 0, 1) to byteArrayOf(time[0], 0)))
}

/** The time of day from the save, 0 to 2; a missing save or any other value counts as 1. */
fun SaveProgress?.crystalTimeOfDay(): Int {
    // For example, a stored 2 returns 2, while a stored 3 fails takeIf and becomes 1.
    val t = this?.variable(CR_VAR_TIME_OF_DAY)?.takeIf { it in 0..2 }
    return t ?: 1
}
