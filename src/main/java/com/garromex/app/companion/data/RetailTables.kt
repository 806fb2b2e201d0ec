package com.garromex.app.companion.data

/*
 * The lists of known retail builds that the code searches but whose entries are not in the tree:
 * the engine builds RetailEngine verifies, the DS retail carts DsRetailCode checks and the
 * randomized retail releases RandomizedRetail recognises. They are declared empty, so every search
 * finds no build (RetailEngine.check and DsRetailCode.cart give null, RandomizedRetail matches
 * nothing) until the entries are found.
 */

val RETAIL_ENGINE_BUILDS: List<RetailEngineBuild> = emptyList()

val DS_RETAIL_CODE: List<DsRetailCart> = emptyList()

val RANDOMIZED_RETAIL: List<RandomizedRetailRom> = emptyList()
