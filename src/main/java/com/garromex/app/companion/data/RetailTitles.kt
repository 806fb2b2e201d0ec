package com.garromex.app.companion.data

import com.garromex.app.companion.coop.EMERALD_COOP_SHA1
import com.garromex.app.companion.coop.EMERALD_DE_SHA1

/** Game codes of the localised Emerald releases (German, French, Italian, Japanese, Spanish). */
val EMERALD_LOCALIZED_CODES: Set<String> = setOf("BPED", "BPEF", "BPEI", "BPEJ", "BPES")

/** Retail Game Boy Advance dumps the look features run on, by SHA-1, with their titles. */
val RETAIL_LOOK_TITLES: Map<String, String> = mapOf(
    EMERALD_COOP_SHA1 to "Pokémon Emerald",
    EMERALD_DE_SHA1 to "Pokémon Smaragd-Edition",
)
