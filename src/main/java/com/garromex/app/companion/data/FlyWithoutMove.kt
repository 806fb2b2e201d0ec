package com.garromex.app.companion.data

/**
 * Per-build inputs for letting the party use Fly without knowing the move:
 * - [flags] / [hmItem] — the flag addresses and the HM item.
 * - [canLearn]/[canLearnCrc] — this build's resolved CanLearn entry and its CRC.
 * - [bySpecies] — whether [canLearn] is keyed by species.
 * - [speciesField]/[badge] — the species field and the badge requirement.
 * - [checkBagHasItem]/[checkBagHasItemCrc] — the bag check entry and its CRC; 0 when unused.
 */
data class FlyWithoutMove(
    val flags: List<Int>,
    val hmItem: Int,
    val canLearn: Long,
    val canLearnCrc: Long,
    val bySpecies: Boolean = false,
    val speciesField: Int = 0,
    val badge: Int = 0,
    val checkBagHasItem: Long = 0L,
    val checkBagHasItemCrc: Long = 0L,
)
