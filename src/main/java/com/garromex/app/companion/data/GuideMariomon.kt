package com.garromex.app.companion.data

/**
 * Star n sets flag FLAG_BADGE01_GET + n - 1, so the eight stars use 0x867 through 0x86E.
 */
private const val FLAG_BADGE01_GET = 0x867

// Each star's boss: name, place and trainer id, in the order the stars are won.
private val BOSSES_MARIOMON = listOf(
    Triple("PEACH", "PEACH'S CASTLE", 102),
    Triple("DAISY", "DAISY'S CRUISER", 121),
    Triple("WARIO", "DIAMOND CITY", 104),
    Triple("WALUIGI", "MAIN STREET", 105),
    Triple("DK", "JUNGLE VILLAGE", 149),
    Triple("PAULINE", "NEW DONK CITY", 166),
    Triple("ROSALINA", "COMET OBSERVATORY", 175),
    Triple("BOWSER", "BOWSER'S CASTLE", 201),
).mapIndexed { i, (name, area, trainer) ->
    Boss("STAR ${i + 1} $name", area,
        done = FLAG_BADGE01_GET + i, trainer = { trainer })
}

/**
 * This guide has no tip pages, only the star bosses.
 */
val GUIDE_MARIOMON = GameGuide(emptyList(), false, BOSSES_MARIOMON)
