package com.garromex.app.companion.data

// ----------------------------------------------------------------------
//  ROCKET EDITION
//
//  VIRIDIAN CITY's gym is led by ARIANA.
// ----------------------------------------------------------------------

private const val FLAG_BADGE01_GET = 0x820 // .. FLAG_BADGE08_GET

/**
 * The arguments are title, where and done, with the flag at 0x820 plus the badge index (0..7). No
 * variants are listed, so each boss has the single team from trainer.
 */
private val BOSSES_ROCKET_EDITION = listOf(
    Boss("LEADER BROCK", "PEWTER CITY GYM", FLAG_BADGE01_GET + 0, trainer = { 414 }),
    Boss("LEADER MISTY", "CERULEAN CITY GYM", FLAG_BADGE01_GET + 1, trainer = { 415 }),
    Boss("LEADER LT. SURGE", "VERMILION CITY GYM", FLAG_BADGE01_GET + 2, trainer = { 416 }),
    Boss("LEADER ERIKA", "CELADON CITY GYM", FLAG_BADGE01_GET + 3, trainer = { 417 }),
    Boss("LEADER KOGA", "FUCHSIA CITY GYM", FLAG_BADGE01_GET + 4, trainer = { 418 }),
    Boss("LEADER SABRINA", "SAFFRON CITY GYM", FLAG_BADGE01_GET + 5, trainer = { 420 }),
    Boss("LEADER BLAINE", "CINNABAR ISLAND GYM", FLAG_BADGE01_GET + 6, trainer = { 419 }),
    Boss("LEADER ARIANA", "VIRIDIAN CITY GYM", FLAG_BADGE01_GET + 7, trainer = { 50 })
)

/**
 * No boss here lists teams, so the tips have no entry explaining two teams.
 */
val GUIDE_ROCKET_EDITION = GameGuide(
    pages = listOf(
        page("TIPS",
            section("THIS GUIDE",
                entry(
                    title = "Where does this guide come from?",
                    answer = "NEXT BOSS follows the game's own gym scripts: the leaders are " +
                        "FireRed's, but Viridian City's gym is ARIANA's. WHERE IS and HERE " +
                        "are read from the game's own maps.")),
            section("TYPES",
                entry(
                    title = "Is there a FAIRY type?",
                    answer = "Yes. CLEFAIRY and a few others are FAIRY now. FAIRY moves hit " +
                        "DRAGON, DARK and FIGHTING hard, and DRAGON moves don't touch FAIRY " +
                        "at all; POISON and STEEL moves hit it hard.")))),
    false,
    bosses = BOSSES_ROCKET_EDITION
)
