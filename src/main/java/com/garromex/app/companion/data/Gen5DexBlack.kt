package com.garromex.app.companion.data

/** TM/HM machine move ids, in machine order. */
val tmMovesBlack = intArrayOf(
    468, 337, 473, 347, 46, 92, 258, 339, 474, 237, 241, 269, 58, 59, 63, 113, 182, 240, 477, 219,
    218, 76, 479, 85, 87, 89, 216, 91, 94, 247, 280, 104, 115, 482, 53, 188, 201, 126, 317, 332, 259,
    263, 488, 156, 213, 168, 490, 496, 497, 315, 502, 411, 412, 206, 503, 374, 451, 507, 510, 511,
    261, 512, 373, 153, 421, 371, 514, 416, 397, 148, 444, 521, 86, 360, 14, 522, 244, 523, 524, 157,
    404, 525, 526, 398, 138, 447, 207, 365, 369, 164, 430, 433, 528, 249, 555, 15, 19, 57, 70, 127,
    291)

/** Pokédex tables for Black. */
val GEN5_DEX_BLACK = Gen4DexTables(
    pages = "nds/black/dex.tsv",
    fronts = "nds/black/front",
    tmMoves = tmMovesBlack,
    tmCount = 95,
    lastSpecies = 649,
    gen5 = true,
)

/** Black layout: 649 national species, 156 regional. */
val POKEDEX_BLACK = PokedexTables(0L, 0L, 0L, 0L, 0L, 0L, 0L, categorySuffix = "Pokémon",
    speciesCount = 650, nationalCount = 649, regionalCount = 156, regionName = "UNOVA",
    gen4 = GEN5_DEX_BLACK)

/** Pokédex tables for White: its own dex file, Black's front sprites. */
val GEN5_DEX_WHITE = Gen4DexTables(
    pages = "nds/white/dex.tsv",
    fronts = "nds/black/front",
    tmMoves = tmMovesBlack,
    tmCount = 95,
    lastSpecies = 649,
    gen5 = true,
)

/** Pokédex layout for White: Black's layout with White's dex tables. */
val POKEDEX_WHITE = POKEDEX_BLACK.copy(
    gen4 = GEN5_DEX_WHITE,
)

/**
 * Black 2 dex tables: its own dex file and front sprites, but Black's machine move list and
 * machine count.
 */
val GEN5_DEX_BLACK2 = Gen4DexTables(
    pages = "nds/black2/dex.tsv",
    fronts = "nds/black2/front",
    tmMoves = tmMovesBlack,
    tmCount = 95,
    lastSpecies = 649,
    gen5 = true,
)

/** BW2 layout: Black's layout with a 301-entry regional dex. */
val POKEDEX_BLACK2 = POKEDEX_BLACK.copy(
    regionalCount = 301,
    gen4 = GEN5_DEX_BLACK2,
)

/** White 2 shares Black 2's Pokédex layout. */
val POKEDEX_WHITE2 = POKEDEX_BLACK2

/**
 * BW2 Redux dex tables. Before any Redux data is loaded, the machine table falls back to Black's
 * static list, so lookups never see an empty table.
 */
val GEN5_DEX_REDUX = Gen4DexTables(
    pages = "nds/redux/dex.tsv",
    fronts = "nds/redux/front",
    tmMoves = tmMovesBlack,
    tmCount = 95,
    lastSpecies = 649,
    gen5 = true,
    // Prefer the machine table read from the loaded Redux data, if any.
    machineMoves = { Black2Redux.data?.machines ?: tmMovesBlack },
)

/** BW2 Redux: BW2's Pokédex layout with Redux's dex tables. */
val POKEDEX_REDUX = POKEDEX_BLACK2.copy(gen4 = GEN5_DEX_REDUX)

/**
 * Boundless Black 2: 1025 national species, with species/national ids resolved through the
 * loaded Boundless data.
 */
val GEN5_DEX_BOUNDLESS = Gen4DexTables(
    pages = "nds/boundless/dex.tsv",
    fronts = "nds/boundless/front",
    tmMoves = tmMovesBlack,
    tmCount = 95,
    lastSpecies = 1025,
    gen5 = true,
    machineMoves = { BoundlessBlack2.data?.tables?.machines ?: tmMovesBlack },
    speciesOf = BoundlessBlack2::speciesOf,
    dexOf = BoundlessBlack2::nationalOf,
    boundless = true,
)

/** Boundless layout: BW2's layout widened to 1025 national species. */
val POKEDEX_BOUNDLESS = POKEDEX_BLACK2.copy(
    speciesCount = 1086,
    nationalCount = 1025,
    gen4 = GEN5_DEX_BOUNDLESS,
)
