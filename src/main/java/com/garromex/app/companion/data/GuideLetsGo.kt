package com.garromex.app.companion.data

// The bosses are FireRed's: the gyms and the League keep its order and flags.
val GUIDE_LETS_GO = GameGuide(
    listOf(page("TIPS",
        section("THIS GUIDE",
            entry("Where does this guide come from?",
                "NEXT BOSS follows the game's own gym and League trainers, " +
                "which keep FireRed's order and badges, with this game's " +
                "own teams. WHERE IS and HERE are read from the game's own " +
                "maps, and HERE lists your version's own wild POKéMON."),
        ),
        section("TYPES",
            entry("Is there a FAIRY type?",
                "Yes. FAIRY moves hit DRAGON, DARK and FIGHTING hard. " +
                "DRAGON moves can't touch FAIRY, DARK and FIGHTING moves " +
                "do half to it, and POISON and STEEL moves hit it hard."),
        ),
    )),
    false,
    BOSSES_FIRERED,
)
