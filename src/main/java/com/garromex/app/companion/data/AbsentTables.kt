package com.garromex.app.companion.data

/*
 * Tables that ActiveTables, NdsArt and the guides read but whose values are not in the tree. Like
 * the per-build tables in FieldTables.kt they are lateinit and never assigned here, so reading one
 * before it is assigned throws UninitializedPropertyAccessException.
 */

/* Platinum's and Black 2's text and move tables (NdsArt reads the cart's own when it can). */
lateinit var speciesNamesPlatinum: Map<Int, String>
lateinit var moveDataPlatinum: Map<Int, MoveInfo>
lateinit var speciesTypesPlatinum: Map<Int, SpeciesTypes>
lateinit var itemNamesPlatinum: Map<Int, String>
lateinit var itemNamesBlack2Added: Map<Int, String>

/* FireRed's region-map images and layouts (the base the FireRed hacks share). */
lateinit var regionMapImages: Array<String>
lateinit var regionLayoutsFireRed: List<RegionLayout>
lateinit var regionLayoutsEmerald: List<RegionLayout>
lateinit var regionLayoutsMonomyth: List<RegionLayout>
lateinit var placeNamesBlack2: Map<Int, String>

/* Monomyth's tables. */
lateinit var speciesNamesMonomyth: Map<Int, String>
lateinit var moveDataMonomyth: Map<Int, MoveInfo>
lateinit var moveDataMonomythV1_2: Map<Int, MoveInfo>
lateinit var itemNamesMonomyth: Map<Int, String>
lateinit var speciesTypeDataMonomyth: Map<Int, SpeciesTypes>
lateinit var typeEffectivenessMonomyth: Map<Int, Int>
lateinit var typeNamesMonomyth: Map<Int, String>
lateinit var mapSecDataMonomyth: Map<Int, MapSecInfo>
lateinit var regionMapImagesMonomyth: Array<String>

/* The hacks' tables that the tree lacks while it has the hack's others. */
lateinit var speciesNamesAmethyst: Map<Int, String>
lateinit var speciesNamesHns: Map<Int, String>
lateinit var speciesNamesImperium: Map<Int, String>
lateinit var speciesNamesCeruleum: Map<Int, String>
lateinit var speciesNamesPlatinumEmerald: Map<Int, String>
lateinit var speciesNamesPmdSky: Map<Int, String>
lateinit var typeNamesCelia: Map<Int, String>
lateinit var itemNamesWishes: Map<Int, String>
lateinit var mapSecDataGoldSilver: Map<Int, MapSecInfo>

/* The hack texts that ActiveTables picks by config but whose tables are not in the tree. */
lateinit var hackTextEpsilonEmerald: HackText
lateinit var hackTextRechargedEmeraldRebalanced: HackText
lateinit var fireRedHackLetsGoPikachu: HackText
lateinit var fireRedHackLetsGoEevee: HackText

/* Modern Emerald's tables. */
lateinit var speciesNamesModernEmerald: Map<Int, String>
lateinit var speciesTypesModernEmerald: Map<Int, SpeciesTypes>
lateinit var classicTypesModernEmerald: Map<Int, SpeciesTypes>
lateinit var noFairyTypesModernEmerald: Map<Int, SpeciesTypes>
lateinit var modernNewTypesModernEmerald: Map<Int, SpeciesTypes>
lateinit var typeChartModernModernEmerald: Map<Int, Int>
lateinit var typeChartGen6ModernEmerald: Map<Int, Int>
lateinit var movesModernEmerald: Map<Int, MoveInfo>
lateinit var itemNamesModernEmerald: Map<Int, String>
lateinit var mapSecNamesModernEmerald: Map<Int, String>
lateinit var genderRatiosModernEmerald: IntArray
lateinit var growthRatesModernEmerald: ByteArray

/* Epsilon Emerald's TM items and item pockets, from which its packed bag layout is built. */
lateinit var TM_ITEMS_EPSILON_EMERALD: IntArray
lateinit var ITEM_POCKETS_EPSILON_EMERALD: Map<Int, Int>

/* Platinum's and Black 2's icon palette indices and item icon members (Heart Gold's are in the tree). */
lateinit var iconPalettesPlatinum: ByteArray
lateinit var itemIconsPlatinum: Map<Int, Int>
lateinit var iconPalettesBlack2: ByteArray
lateinit var itemIconsBlack2: Map<Int, Int>

/* Platinum's pocket per item id and Heart Gold's item-data member per item id (NdsArt's save tables). */
lateinit var gen4ItemPocketsPlatinum: IntArray
lateinit var gen4ItemDataIndexHeartGold: IntArray

/*
 * Tables of the DS readers' configs that the tree lacks. The GEN4_* and GEN5_* configs are built
 * when their files load, so these are declared empty rather than lateinit: place names, pockets,
 * fly spots and town-map data of these games read as unknown.
 */
val mapPlacesPlatinum: Map<Int, String> = emptyMap()
val itemPocketsPlatinum: Map<Int, Int> = emptyMap()
val flySpotsPlatinum: List<FlySpot> = emptyList()
val flySpotsHeartGold: List<FlySpot> = emptyList()
val mainMatrixHeadersHeartGold: Set<Int> = emptySet()
val worldMapHeartGold: Map<Int, Pair<Int, Int>> = emptyMap()
val townMapPlacesBlack: List<Gen5TownMapPlace> = emptyList()
val townMapZonesBlack: IntArray? = null
val mapPlacesBlack2: Map<Int, String> = emptyMap()
val mapPlaceIdsBlack2: Map<Int, Int> = emptyMap()
val unovaDexBlack2: IntArray? = null
