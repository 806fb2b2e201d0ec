/*
 * Builds this game's guide from one tips page and a seven-boss list. Each boss carries a badge
 * flag offset from a shared base and a lambda giving the trainer whose team is shown. The rival
 * reads the starter variable to pick one of three teams.
 */
package com.garromex.app.companion.data

private const val FLAG_BADGE01_GET = 0x820
/**
 * Trainer IDs are added to this base to form defeat flags, so trainer 0x1B4 checks flag 0x6B4.
 */
private const val TRAINER_FLAGS_START = 0x500
private const val VAR_STARTER_MON = 0x4031

/**
 * Badge offsets start at +1 here, and the listed order puts +5 before +4.
 */
private val BOSSES_GHOST_GREY = listOf(
  Boss("LEADER ASTON", "PEWTER CITY GYM", FLAG_BADGE01_GET + 1) { 414 },
  Boss("LEADER MAJ.VOLTAGE", "VERMILION CITY GYM", FLAG_BADGE01_GET + 2) { 415 },
  Boss("LEADER ERIKA", "CELIDON CITY GYM", FLAG_BADGE01_GET + 3) { 417 },
  Boss("THE EMPEROR OF SAND", "DESERT PALACE", FLAG_BADGE01_GET + 5) { 416 },
  Boss("DEMON WOMAN ONIBABA", "FUCHSIA CITY GYM", FLAG_BADGE01_GET + 4) { 418 },
  Boss("LEADER CAP'N STEVE", "DAVY JONES' LOCKER", FLAG_BADGE01_GET + 6) { 420 },
  // The team depends on the starter; beating any of the three variants counts.
  Boss(
    "BEST FRIEND SUMMER", "FUJI CATACOMBS", FLAG_BADGE01_GET + 7,
    doneIf = { p -> (0x1B3..0x1B5).any { p.flag(it + TRAINER_FLAGS_START) } }
  ) { p -> when (p.variable(VAR_STARTER_MON)) {
      // Starter value 1 gives 0x1B4, 2 gives 0x1B3, and any other value, including 0, gives 0x1B5.
      1 -> 0x1B4; 2 -> 0x1B3; else -> 0x1B5
  } },
)

val GUIDE_GHOST_GREY = GameGuide(
  listOf(
    // ────────────── TIPS ────────────────
    page(
      "TIPS",
      section(
        "THIS GUIDE",
        entry(
          "Where does this guide come from?",
          "NEXT BOSS follows the game's own badge scripts: seven badges, from Pewter City's gym to the Fuji Catacombs. WHERE IS and HERE are read from the game's own maps."
        )
      ),
      section(
        "TYPES",
        entry(
          "Why don't my GHOST moves hit GHOST POK\u00e9MON as hard as I thought?",
          "In this game GHOST moves hit GHOST for 1.2x, not 2x, and hit PSYCHIC for normal damage."
        ),
        entry(
          "Is there a FAIRY type?",
          "Yes. FAIRY moves hit DRAGON, DARK and FIGHTING hard. DRAGON, DARK and FIGHTING moves do half to FAIRY, and POISON and STEEL moves hit it hard."
        )
      )
    ),
  ),
  false,
  BOSSES_GHOST_GREY
)
