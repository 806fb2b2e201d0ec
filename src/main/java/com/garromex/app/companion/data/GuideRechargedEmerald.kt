/*
 * Builds the guide data for Recharged Emerald: a page of tips plus an ordered list of bosses made
 * up of eight gym leaders, four Elite Four and the champion. Each boss gets a progress flag that
 * marks it beaten, a trainer id, and a NORMAL and a HARD team derived from that id. The Elite Four
 * and the champion also get a doneIf check, so later progress flags count as beating them too.
 */
package com.garromex.app.companion.data

// ----------------------------------------------------------------------
//  RECHARGED EMERALD
// ----------------------------------------------------------------------

private const val FLAG_BADGE01_GET = 0x867             // .. _BADGE08_GET
/**
 * Read by the Elite Four and champion doneIf checks.
 */
private const val FLAG_IS_CHAMPION = 0x87F
private const val FLAG_DEFEATED_ELITE_4_SIDNEY = 0x4FB // PHOEBE, GLACIA, DRAKE
/**
 * Read only by the champion's doneIf.
 */
private const val FLAG_SYS_GAME_CLEAR = 0x863
/**
 * ORed onto a trainer id to get its HARD team; every id here is below 0x10000, so this adds
 * 0x10000, for example 0x109 becomes 0x10109.
 */
private const val HARD = 0x10000

/**
 * Returns the NORMAL team first and the HARD team second.
 */
private fun teamsByDifficulty(id: Int) = listOf("NORMAL" to id, "HARD" to (id or HARD))

/**
 * Entries are added in order: gyms, then the Elite Four, then the champion, 13 in all.
 */
private val BOSSES_RECHARGED_EMERALD = buildList {
    val gyms = listOf("ROXANNE" to "RUSTBORO CITY", "BRAWLY" to "DEWFORD TOWN",
        "WATTSON" to "MAUVILLE CITY", "FLANNERY" to "LAVARIDGE TOWN",
        "NORMAN" to "PETALBURG CITY", "WINONA" to "FORTREE CITY",
        "TATE AND LIZA" to "MOSSDEEP CITY", "JUAN" to "SOOTOPOLIS CITY")
    // The index i sets both the badge flag and the trainer id: i = 0 (ROXANNE) gives flag 0x867
    // and trainer 0x109, and i = 7 (JUAN) gives 0x86E and 0x110.
    gyms.forEachIndexed { i, (name, where) ->
        add(Boss(
            title = "LEADER $name", where = "$where GYM",
            done = FLAG_BADGE01_GET + i,
            variants = teamsByDifficulty(i + 0x109),
            trainer = { i + 0x109 }))
    }
    // Flags 0x4FB to 0x4FE and trainers 0x105 to 0x108 follow the order of this list.
    listOf("SIDNEY", "PHOEBE", "GLACIA", "DRAKE").forEachIndexed { i, name ->
        add(Boss(
            title = "ELITE FOUR $name", where = "POKéMON LEAGUE",
            done = FLAG_DEFEATED_ELITE_4_SIDNEY + i,
            variants = teamsByDifficulty(i + 0x105),
            // Becoming champion also counts every Elite Four member as beaten.
            doneIf = { it.flag(FLAG_DEFEATED_ELITE_4_SIDNEY + i) || it.flag(FLAG_IS_CHAMPION) },
            trainer = { i + 0x105 }))
    }
    add(Boss(
        title = "CHAMPION WALLACE", where = "POKéMON LEAGUE",
        // Beaten once the champion flag or the game-clear flag is set.
        done = FLAG_IS_CHAMPION, variants = teamsByDifficulty(0x14F),
        doneIf = { it.flag(FLAG_IS_CHAMPION) || it.flag(FLAG_SYS_GAME_CLEAR) },
        trainer = { 0x14F }))
}

/**
 * The tips pages are fixed text, and the boss entries come from the list above.
 */
val GUIDE_RECHARGED_EMERALD = GameGuide(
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
                    answer = "Every gym leader, the Elite Four and the champion have a second " +
                        "team for the game's HARD difficulty. NORMAL is the one you'll meet " +
                        "unless you picked HARD.")))),
    false,
    bosses = BOSSES_RECHARGED_EMERALD
)
