/*
 * Builds the Sword/Shield guide by combining a private list of eight gym bosses with one tips page
 * into a single GameGuide. Each boss is tied to a badge flag, and the flags run consecutively from
 * the first badge's flag.
 */
package com.garromex.app.companion.data

// Badge flags for the eight gyms follow one another, starting at the first badge's flag.
private const val FLAG_BADGE01_GET = 2080

/**
 * Gym n uses FLAG_BADGE01_GET + (n - 1), so the 5th gym gets 2080 + 4 = 2084. The 4th and 6th gyms
 * list two named variants, and their trainer lambda returns the second variant's number.
 */
private val BOSSES_SWORD_SHIELD = listOf(
    Boss("LEADER MILO", "1ST GYM", FLAG_BADGE01_GET,
        trainer = { 414 }),
    Boss("LEADER NESSA", "2ND GYM", FLAG_BADGE01_GET + 1,
        trainer = { 415 }),
    Boss("LEADER KABU", "3RD GYM", FLAG_BADGE01_GET + 2,
        trainer = { 416 }),
    Boss("LEADER BEA / ALLISTER", "4TH GYM", FLAG_BADGE01_GET + 3,
        variants = listOf("BEA" to 27, "ALLISTER" to 417),
        trainer = { 417 }),
    Boss("LEADER OPAL", "5TH GYM", FLAG_BADGE01_GET + 4,
        trainer = { 418 }),
    Boss("LEADER GORDIE / MELONY", "6TH GYM", FLAG_BADGE01_GET + 5,
        variants = listOf("GORDIE" to 49, "MELONY" to 420),
        trainer = { 420 }),
    Boss("LEADER PIERS", "7TH GYM", FLAG_BADGE01_GET + 6,
        trainer = { 419 }),
    Boss("LEADER RAIHAN", "8TH GYM", FLAG_BADGE01_GET + 7,
        trainer = { 350 }),
)

/**
 * The guide receives this list in its current order, so adding or reordering gyms above changes
 * what the guide gets.
 */
val GUIDE_SWORD_SHIELD = GameGuide(
    pages = listOf(
        page(
            "TIPS",
            section("THIS GUIDE",
                entry(
                    "Why do two gyms list two leaders?",
                    "The game has a second script for the 4th and 6th gyms with another leader, " +
                        "and the guide can't tell from the save which one you'll face, so it shows both teams.",
                ),
                entry(
                    "Why does NEXT BOSS stop at the eighth gym?",
                    "The League rooms still hold FireRed's ELITE FOUR teams, which the guide can't " +
                        "match to what the game really sends out, so they aren't listed.",
                ),
            ),
        ),
    ),
    tipsFirst = false,
    bosses = BOSSES_SWORD_SHIELD,
)
