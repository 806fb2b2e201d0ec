/*
 * Builds this game's guide from a single tips page and passes no bosses list, which fits its tip
 * that gym teams vary per battle.
 */
package com.garromex.app.companion.data

val GUIDE_EPSILON_EMERALD = GameGuide(listOf(
    page("TIPS",
        section("THIS GUIDE",
            entry("Where does this guide come from?", "HERE lists the wild POKéMON of the place you're in, read from the game itself."),
            entry("Why is there no NEXT BOSS page?", "In this game every gym leader picks their team from a bigger group of POKéMON when the battle starts, so there's no one team to show."),
        ),
    ),
), false)
