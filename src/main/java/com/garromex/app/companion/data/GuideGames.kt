package com.garromex.app.companion.data

/*
 * The guides that Guide.kt names but whose pages are not in the tree (the retail GBA games and the
 * hacks without a Guide<Game>.kt file). Like the per-build tables in FieldTables.kt they are
 * lateinit and never assigned here, so reading one before it is assigned throws
 * UninitializedPropertyAccessException.
 */

internal lateinit var GUIDE_FIRERED: GameGuide
internal lateinit var GUIDE_LEAFGREEN: GameGuide
internal lateinit var GUIDE_EMERALD: GameGuide
internal lateinit var GUIDE_RUBY: GameGuide
internal lateinit var GUIDE_SAPPHIRE: GameGuide
internal lateinit var GUIDE_HEART_AND_SOUL: GameGuide
internal lateinit var GUIDE_UNBOUND: GameGuide
internal lateinit var GUIDE_RADICAL_RED: GameGuide
internal lateinit var GUIDE_ODYSSEY: GameGuide
internal lateinit var GUIDE_GAIA: GameGuide
internal lateinit var GUIDE_AMETHYST: GameGuide
internal lateinit var GUIDE_CELIA: GameGuide
internal lateinit var GUIDE_GLAZED: GameGuide
internal lateinit var GUIDE_IMPERIUM: GameGuide
internal lateinit var GUIDE_QUETZAL: GameGuide
internal lateinit var GUIDE_QUETZAL_V084: GameGuide
internal lateinit var GUIDE_LAZARUS: GameGuide
internal lateinit var GUIDE_SEAGLASS: GameGuide
internal lateinit var GUIDE_TMT2: GameGuide
internal lateinit var GUIDE_SOULGOLD: GameGuide
internal lateinit var GUIDE_ORANGE_ISLANDS: GameGuide
internal lateinit var GUIDE_ASH_GRAY: GameGuide
internal lateinit var GUIDE_FRLG_PLUS: GameGuide

/** FireRed's boss list, which GuideUltraViolet and GuideLetsGo reuse; not in the tree either. */
internal lateinit var BOSSES_FIRERED: List<Boss>

/** The guide worlds' raw wild and boss rows of the Game Boy and DS games, not in the tree either. */
internal lateinit var BLACK2_BOSSES_RAW: List<String>
internal lateinit var BLACK2_WILD_RAW: List<String>
internal lateinit var BLACK_BOSSES_RAW: List<String>
internal lateinit var BLACK_WILD_RAW: List<String>
internal lateinit var G1B_BOSSES_RAW: List<String>
internal lateinit var G1B_WILD_RAW: List<String>
internal lateinit var G1G_BOSSES_RAW: List<String>
internal lateinit var G1G_WILD_RAW: List<String>
internal lateinit var G1L_BOSSES_RAW: List<String>
internal lateinit var G1L_WILD_RAW: List<String>
internal lateinit var G1R_BOSSES_RAW: List<String>
internal lateinit var G1R_WILD_RAW: List<String>
internal lateinit var G1Y_BOSSES_RAW: List<String>
internal lateinit var G1Y_WILD_RAW: List<String>
internal lateinit var HG_BOSSES_RAW: List<String>
internal lateinit var HG_WILD_RAW: List<String>
internal lateinit var PC_BOSSES_FAITHFUL_RAW: List<String>
internal lateinit var PC_BOSSES_RAW: List<String>
internal lateinit var PC_WILD_RAW: List<String>
internal lateinit var PT_BOSSES_RAW: List<String>
internal lateinit var PT_WILD_RAW: List<String>
internal lateinit var SS_WILD_RAW: List<String>
internal lateinit var WHITE2_BOSSES_RAW: List<String>
internal lateinit var WHITE2_WILD_RAW: List<String>
internal lateinit var WHITE_BOSSES_RAW: List<String>
internal lateinit var WHITE_WILD_RAW: List<String>
internal lateinit var CR_WILD_RAW: List<String>
internal lateinit var CR_BOSSES_RAW: List<String>
internal lateinit var CL_WILD_RAW: List<String>
internal lateinit var CL_BOSSES_RAW: List<String>

/** Crystal's and Crystal Legacy's grass and water slot odds, not in the tree either. */
internal lateinit var CR_GRASS_ODDS: IntArray
internal lateinit var CR_WATER_ODDS: IntArray
internal lateinit var CL_GRASS_ODDS: IntArray
internal lateinit var CL_WATER_ODDS: IntArray

/** Pokemon Wishes' Pokédex tables, whose species info GuideRandomizer reads; not in the tree either. */
internal lateinit var POKEDEX_WISHES: PokedexTables

/** Polished Crystal's variant-form table (form species from 292 to base species in the high byte); not in the tree either. */
internal lateinit var polishedVariantForms: IntArray

/** Polished Crystal's base trainer level for each badge count, which PolishedCrystalWorld scales by; not in the tree either. */
internal lateinit var PC_BADGE_BASE_LEVELS: IntArray
