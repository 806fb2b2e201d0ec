package com.garromex.app.companion.data

// Wishes. There is no boss list, so the guide has no NEXT BOSS page.
val GUIDE_WISHES: GameGuide = GameGuide(
    pages = listOf(
        page(
            "TIPS",
            section(
                "THIS GUIDE",
                entry(
                    "Where does this guide come from?",
                    "HERE lists the wild POK\u00e9MON of the place you're in, read from the game itself.",
                ),
                entry(
                    "What if I play with the randomizer on?",
                    "HERE shows the POK\u00e9MON your save really meets: the game swaps them the same way every time for one save, so the guide can follow it.",
                ),
                entry(
                    "Why is there no NEXT BOSS page?",
                    "This game's story takes you around its own region in its own order, so there's no one boss to show next yet.",
                ),
            ),
        ),
    ),
    reportableSearch = false,
)
