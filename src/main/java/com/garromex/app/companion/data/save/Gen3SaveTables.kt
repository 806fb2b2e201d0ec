package com.garromex.app.companion.data.save

// Tables of the Gen 3 and Pal Park save code whose values the tree does not hold (the README
// names them: the generated SaveSpeciesGen/SpeciesDexGen tables, Gen3Legal's tables and the Pal
// Park tables). They are declared empty so their readers compile. The species and dex readers
// treat an entry past a table's end as absent (no stats, no ability, no dex number); Gen3Legal's
// learnable() and Pal Park's name conversion need the tables filled to give real answers.

/** Base stats, six a species: HP, Atk, Def, Spe, SpA, SpD. */
val saveBaseStats: IntArray = IntArray(0)
/** Two abilities a species. */
val saveAbilities: IntArray = IntArray(0)
val saveAbilityNames: List<String> = emptyList()
/** Gender ratio byte of each species. */
val saveGenderRatios: IntArray = IntArray(0)
/** National and Hoenn dex numbers of each internal species. */
val speciesNationalDex: IntArray = IntArray(0)
val speciesHoennDex: IntArray = IntArray(0)
/** The retail games' trade evolutions. */
val tradeEvolutions: List<TradeEvolution> = emptyList()

// Gen3Legal: the moves of TMs/HMs and each species' pre-evolution, then per game the bag items,
// level-up moves, TM/HM bits, tutor moves and tutor bits.
internal val tmHmMoves: IntArray = IntArray(0)
internal val preEvolution: IntArray = IntArray(0)
internal val bagItemsRS: IntArray = IntArray(0)
internal val levelUpRS: List<String> = emptyList()
internal val tmHmRS: List<String> = emptyList()
internal val tutorMovesRS: IntArray = IntArray(0)
internal val tutorsRS: List<String> = emptyList()
internal val bagItemsE: IntArray = IntArray(0)
internal val levelUpE: List<String> = emptyList()
internal val tmHmE: List<String> = emptyList()
internal val tutorMovesE: IntArray = IntArray(0)
internal val tutorsE: List<String> = emptyList()
internal val bagItemsFRLG: IntArray = IntArray(0)
internal val levelUpFRLG: List<String> = emptyList()
internal val tmHmFRLG: List<String> = emptyList()
internal val tutorMovesFRLG: IntArray = IntArray(0)
internal val tutorsFRLG: List<String> = emptyList()

// Pal Park: Gen 3 item id to Gen 4 item id, the HMs and held items that keep a mon home, the
// species that take their first ability, and the Gen 3 to Gen 4 character tables.
internal val palParkItems: IntArray = IntArray(0)
internal val palParkHms: Set<Int> = emptySet()
internal val palParkRefusedItems: Set<Int> = emptySet()
internal val palParkNewAbilitySpecies: Set<Int> = emptySet()
internal val palParkCharsJapanese: IntArray = IntArray(0)
internal val palParkCharsInternational: IntArray = IntArray(0)
