/*
 * Builds this game's guide from one tips page and eight gym bosses, each keyed to a consecutive
 * badge flag and a fixed trainer ID for its team.
 */
package com.garromex.app.companion.data

/**
 * Here the first gym uses offset 0, so the eight flags run from 0x820 to 0x827.
 */
private const val FLAG_BADGE01_GET = 0x820

/**
 * Only Johto gyms are listed, matching the tips entry, and each trainer lambda ignores the save
 * and returns a constant.
 */
private val BOSSES_GS_CHRONICLES = listOf(
  Boss("LEADER FALKNER", "VIOLET CITY", FLAG_BADGE01_GET) { 0x141 },
  Boss("LEADER BUGSY", "AZALEA TOWN", FLAG_BADGE01_GET + 1) { 0x35 },
  Boss("LEADER WHITNEY", "GOLDENROD CITY", FLAG_BADGE01_GET + 2) { 0x4a },
  Boss("LEADER MORTY", "ECRUTEAK CITY", FLAG_BADGE01_GET + 3) { 0x6f },
  Boss("LEADER CHUCK", "CIANWOOD CITY", FLAG_BADGE01_GET + 4) { 0x97 },
  Boss("LEADER JASMINE", "OLIVINE CITY", FLAG_BADGE01_GET + 5) { 0x98 },
  Boss("LEADER LORELEI", "MAHOGANY TOWN", FLAG_BADGE01_GET + 6) { 0x99 },
  Boss("LEADER CLAIR", "BLACKTHORN CITY", FLAG_BADGE01_GET + 7) { 0x9a },
)

val GUIDE_GS_CHRONICLES = GameGuide(
  listOf(
    // ────────────── TIPS ────────────────
    page(
      "TIPS",
      section(
        "THIS GUIDE",
        entry(
          "Why does NEXT BOSS stop at the eighth gym?",
          "The Kanto gyms and the League keep their progress in places the guide can't read yet, so it lists the eight Johto gyms only."
        ),
        entry(
          "Why is the leader of the Mahogany gym not who I expected?",
          "This game puts its own leader there. The guide shows the team the gym really uses."
        )
      )
    ),
  ),
  false,
  BOSSES_GS_CHRONICLES
)
