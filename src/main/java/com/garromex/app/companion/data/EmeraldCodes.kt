package com.garromex.app.companion.data

/** Game codes of the European Emerald releases: German, French, Italian and Spanish. */
val EMERALD_EUROPEAN_CODES: Set<String> = setOf("BPED", "BPEF", "BPEI", "BPES")
