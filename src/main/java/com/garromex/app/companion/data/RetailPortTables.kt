/*
 * Declares six top-level tables for each of twelve game codes, the code's lower-cased tail ending
 * each name (AXPF gives the Axpf group, matching a key of RETAIL_PORT_CODE_TITLES). Within a
 * group: species, move, item and map-section names keyed by Int, nature names as an ordered List,
 * and small-font widths as an IntArray. A caller can test a table with ::name.isInitialized before
 * reading it, since any read before assignment throws.
 */
package com.garromex.app.companion.data

/*
 * The text tables of the retail ports that RETAIL_PORT_TEXTS names but that have no
 * GameText<Code>Gen.kt file in the tree. Like the per-build tables in FieldTables.kt they are
 * lateinit and never assigned here: building the GameText of one of these codes reads its nature
 * names and throws UninitializedPropertyAccessException.
 */

lateinit var speciesNamesAxpf: Map<Int, String>
/**
 * Keyed by move id, so a missing id gives null from get rather than an exception, once the map is
 * assigned.
 */
lateinit var moveNamesAxpf: Map<Int, String>
lateinit var itemNamesAxpf: Map<Int, String>
/**
 * A List, not a Map, so nature names are found by position and an index past the end throws
 * IndexOutOfBoundsException.
 */
lateinit var natureNamesAxpf: List<String>
lateinit var mapSecNamesAxpf: Map<Int, String>
/**
 * Glyph widths indexed by character code; an IntArray has a fixed size, so any code beyond it
 * throws rather than falling back.
 */
lateinit var smallFontWidthsAxpf: IntArray

/**
 * The Japanese Sapphire group keeps the same six kinds in the same order; every group below
 * follows that layout.
 */
lateinit var speciesNamesAxpj: Map<Int, String>
lateinit var moveNamesAxpj: Map<Int, String>
lateinit var itemNamesAxpj: Map<Int, String>
lateinit var natureNamesAxpj: List<String>
lateinit var mapSecNamesAxpj: Map<Int, String>
lateinit var smallFontWidthsAxpj: IntArray

lateinit var speciesNamesAxvf: Map<Int, String>
lateinit var moveNamesAxvf: Map<Int, String>
lateinit var itemNamesAxvf: Map<Int, String>
lateinit var natureNamesAxvf: List<String>
lateinit var mapSecNamesAxvf: Map<Int, String>
lateinit var smallFontWidthsAxvf: IntArray

lateinit var speciesNamesAxvs: Map<Int, String>
lateinit var moveNamesAxvs: Map<Int, String>
lateinit var itemNamesAxvs: Map<Int, String>
lateinit var natureNamesAxvs: List<String>
lateinit var mapSecNamesAxvs: Map<Int, String>
lateinit var smallFontWidthsAxvs: IntArray

/**
 * The groups from here on carry the B-prefixed codes, which RETAIL_PORT_CODE_TITLES lists under
 * LeafGreen and FireRed titles.
 */
lateinit var speciesNamesBpgd: Map<Int, String>
lateinit var moveNamesBpgd: Map<Int, String>
lateinit var itemNamesBpgd: Map<Int, String>
lateinit var natureNamesBpgd: List<String>
lateinit var mapSecNamesBpgd: Map<Int, String>
lateinit var smallFontWidthsBpgd: IntArray

lateinit var speciesNamesBpgf: Map<Int, String>
lateinit var moveNamesBpgf: Map<Int, String>
lateinit var itemNamesBpgf: Map<Int, String>
lateinit var natureNamesBpgf: List<String>
lateinit var mapSecNamesBpgf: Map<Int, String>
lateinit var smallFontWidthsBpgf: IntArray

lateinit var speciesNamesBpgi: Map<Int, String>
lateinit var moveNamesBpgi: Map<Int, String>
lateinit var itemNamesBpgi: Map<Int, String>
lateinit var natureNamesBpgi: List<String>
lateinit var mapSecNamesBpgi: Map<Int, String>
lateinit var smallFontWidthsBpgi: IntArray

lateinit var speciesNamesBpgs: Map<Int, String>
lateinit var moveNamesBpgs: Map<Int, String>
lateinit var itemNamesBpgs: Map<Int, String>
lateinit var natureNamesBpgs: List<String>
lateinit var mapSecNamesBpgs: Map<Int, String>
lateinit var smallFontWidthsBpgs: IntArray

lateinit var speciesNamesBprd: Map<Int, String>
lateinit var moveNamesBprd: Map<Int, String>
lateinit var itemNamesBprd: Map<Int, String>
lateinit var natureNamesBprd: List<String>
lateinit var mapSecNamesBprd: Map<Int, String>
lateinit var smallFontWidthsBprd: IntArray

lateinit var speciesNamesBprf: Map<Int, String>
lateinit var moveNamesBprf: Map<Int, String>
lateinit var itemNamesBprf: Map<Int, String>
lateinit var natureNamesBprf: List<String>
lateinit var mapSecNamesBprf: Map<Int, String>
lateinit var smallFontWidthsBprf: IntArray

lateinit var speciesNamesBpri: Map<Int, String>
lateinit var moveNamesBpri: Map<Int, String>
lateinit var itemNamesBpri: Map<Int, String>
lateinit var natureNamesBpri: List<String>
lateinit var mapSecNamesBpri: Map<Int, String>
lateinit var smallFontWidthsBpri: IntArray

lateinit var speciesNamesBprs: Map<Int, String>
lateinit var moveNamesBprs: Map<Int, String>
lateinit var itemNamesBprs: Map<Int, String>
lateinit var natureNamesBprs: List<String>
lateinit var mapSecNamesBprs: Map<Int, String>
/**
 * Last member of the last group; a new code needs all six declarations to fit this layout.
 */
lateinit var smallFontWidthsBprs: IntArray
