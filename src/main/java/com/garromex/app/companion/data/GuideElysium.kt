/*
 * Defines Elysium's guide: a single tips page and no bosses or world.
 */
package com.garromex.app.companion.data

/**
 * Built the same way as GUIDE_ELITE_REDUX, differing only in the tip text.
 */
val GUIDE_ELYSIUM = GameGuide(
    listOf(
        page(
            "TIPS",
            section(
                "THIS GUIDE",
                entry(
                    "Where does this guide come from?",
                    "HERE lists the wild POKéMON of the place you're in, read from the game itself.",
                ),
                entry(
                    "Why is there no NEXT BOSS page?",
                    "This game's gyms and story are its own, and the guide doesn't know their order yet.",
                ),
            ),
        ),
    ),
    false,
)
