package com.garromex.app.companion.data

// CLOVER guide: the game's gyms and story are its own, so the guide
// only has tips; HERE still lists the wild POKéMON read from the game.
val GUIDE_CLOVER = GameGuide(
    pages = listOf(
        page("TIPS",
            section("THIS GUIDE",
                entry("Where does this guide come from?",
                    "HERE lists the wild POKéMON of the place you're in, read from the game itself."),
                entry("Why is there no NEXT BOSS page?",
                    "This game's gyms and story are its own, and the guide doesn't know their order yet.")))),
    false
)
