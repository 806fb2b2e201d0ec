package com.garromex.app.companion.data

/**
 * Guide for the Team Rocket game: only tips, no boss list.
 */
val GUIDE_TEAM_ROCKET = GameGuide(
    pages = listOf(
        page(
            "TIPS",
            section("THIS GUIDE",
                entry(
                    "Where does this guide come from?",
                    "HERE lists the wild POKéMON of the place you're in, read from the game itself.",
                ),
                entry(
                    "Why is there no NEXT BOSS page?",
                    "In this game you play for Team Rocket and its story takes you around in its own " +
                        "order, so there's no one boss to show next yet.",
                ),
            ),
        ),
    ),
    tipsFirst = false,
)
