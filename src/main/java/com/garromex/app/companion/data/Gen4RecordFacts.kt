package com.garromex.app.companion.data

/** Basic facts read from a Gen 4 Pokémon record. */
class Gen4RecordFacts(
    val personality: Long,
    val species: Int,
    val otId: Long,
    val isEgg: Boolean,
)
