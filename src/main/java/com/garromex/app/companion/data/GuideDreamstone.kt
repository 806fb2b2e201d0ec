/*
 * Defines Dreamstone's bosses and guide. Each team id is chosen from the difficulty variable when
 * the Boss asks for it. Badge bosses are done on a badge flag and Victory Cape bosses on their own
 * trainer flag.
 */
package com.garromex.app.companion.data

/**
 * Trainer flag ids start here; trainer id 197 maps to flag 0x5C5.
 */
private const val TRAINER_FLAGS_START = 0x500
/**
 * Flag for badge 0; badge n uses FLAG_BADGE01_GET + n, so badge 7 is 0x86E.
 */
private const val FLAG_BADGE01_GET = 0x867
/**
 * Variable holding the difficulty that team reads.
 */
private const val VAR_DIFFICULTY = 0x40A8

/** The team id for the save's difficulty: difficulty 0 sets bit 16. */
private fun team(id: Int): (SaveProgress) -> Int = { p ->
    when (p.variable(VAR_DIFFICULTY)) {
        // For example, id 12 on difficulty 0 gives 0x1000C. Every other difficulty value keeps 12.
        0 -> id or 0x10000
        else -> id
    }
}

/** A boss that gives badge [n]. */
private fun badge(title: String, where: String, n: Int, id: Int) = Boss(
    title, where = where, done = FLAG_BADGE01_GET + n, trainer = team(id),
)

/** A boss at Victory Cape, done once its trainer flag is set. */
private fun cape(title: String, id: Int): Boss = Boss(
    title, where = "VICTORY CAPE", done = TRAINER_FLAGS_START + id, trainer = team(id),
)

/**
 * The badge argument runs from 0 to 7, and Victory Cape trainer ids run from 197 to 201. KOHLA
 * appears twice: once with badge 2 and team 45, and once at the cape with team 201.
 */
private val BOSSES_DREAMSTONE = listOf(
    badge("LEADER INGER", "ROUTE 3 UNDERPASS", 0, 12),
    badge("LEADER ARIANA", "CERAM BASE CAMP", 1, 30),
    badge("ACE ROOKIE KOHLA", "GALECREST CITY", 2, 45),
    badge("LEADER GLORIA", "SILVERSUN CITY", 3, 70),
    badge("LEADER CARONA", "MIRROH BASE CAMP", 4, 99),
    badge("LEADER VINIEL", "WINTERLILY HOLLOW", 5, 133),
    badge("LEADER JANIA", "PELLUCA CITY", 6, 143),
    badge("LEADER RAAZI", "S.S. ELEGANT", 7, 167),
    cape("CONTENDER CHARA", 197),
    cape("CONTENDER STANJA", 198),
    cape("CONTENDER BERGER", 199),
    cape("CONTENDER GABRIELLE", 200),
    cape("ACE ROOKIE KOHLA", 201),
)

/**
 * No world is passed, unlike the Crystal guides.
 */
val GUIDE_DREAMSTONE = GameGuide(
    listOf(
        page(
            "TIPS",
            section(
                "THIS GUIDE",
                entry(
                    "Where does this guide come from?",
                    "NEXT BOSS and HERE are read from the game itself: who gives each badge, their teams for the difficulty you play on, and the wild POKéMON of the place you're in.",
                ),
            ),
        ),
    ),
    false,
    BOSSES_DREAMSTONE,
)
