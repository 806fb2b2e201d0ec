/*
 * Defines Elite Redux's guide: a single tips page and no bosses or world.
 */
package com.garromex.app.companion.data

/**
 * Unlike Dreamstone, only the tips page and the false flag are passed.
 */
val GUIDE_ELITE_REDUX = GameGuide(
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
                    "In this game every gym leader has several teams, levelled to your level cap and picked when the battle starts, so there's no one team to show.",
                ),
            ),
        ),
    ),
    false,
)
