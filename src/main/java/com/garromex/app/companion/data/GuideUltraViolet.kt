package com.garromex.app.companion.data

// Ultra Violet. HERE and WHERE IS both come from the game's own maps,
// so its new areas are listed too. The bosses are FireRed's.
val GUIDE_ULTRA_VIOLET: GameGuide = GameGuide(
    pages = listOf(
        page(
            "TIPS",
            section(
                "THIS GUIDE",
                entry(
                    "Where does this guide come from?",
                    "NEXT BOSS follows the game's own gym and League trainers, which are FireRed's. " +
                        "WHERE IS and HERE are read from Ultra Violet's own maps, so its new places are in them too.",
                ),
            ),
        ),
    ),
    reportableSearch = false,
    bosses = BOSSES_FIRERED,
)
