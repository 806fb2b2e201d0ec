/*
 * Picks the tables the companion shows for the loaded game: species names, moves, items, species
 * types, type chart, type names, map sections, region-map images and sprite folders. Each getter
 * re-reads `activeGame` and the `@Volatile` build flags on every access, so results follow a game
 * switch without any reset call. Inside each `when` the first true branch wins, so specific hacks
 * and versions must sit above broader tests. Names, moves, items and map sections first take the
 * ROM's own GameText from `localText`; otherwise a per-game table, a running hack's merged table
 * or the retail table is used. Derived tables are built once, lazily, by overlaying change maps
 * with `+`, where right-hand entries replace same-key left ones.
 */
package com.garromex.app.companion.data

// Offset of Quetzal's region map against FireRed's layout.
private const val QUETZAL_MAP_DX = -3
/**
 * Both offsets are added to FireRed's section positions and layout offsets below; a FireRed
 * section at x=10, y=7 lands at x=7, y=5 on Quetzal's map.
 */
private const val QUETZAL_MAP_DY = -2
/**
 * Only reaches the item names through itemNamesSoulGoldV12, which is picked when soulGoldV12 is
 * set.
 */
const val SOULGOLD_V12_TM75 = 656          // item id of TM75 (Agility) in SoulGold v1.2
/**
 * Its species-type entry is copied onto slots 412 to 414 for Emerald Legacy; the base table must
 * hold this key.
 */
private const val SPECIES_DEOXYS = 410

/**
 * The receiver is nullable, so a null game fails every comparison and gives false; the
 * Time/Darkness pair is included through isPmdTd.
 */
val GameKind?.isPmd: Boolean
  get() = this == GameKind.PMD_RED || this == GameKind.PMD_SKY || isPmdTd

/**
 * Time and Darkness share one set of tables in the getters below (the pmdTd branches), while Red
 * and Sky each have their own.
 */
val GameKind?.isPmdTd: Boolean
  get() = this == GameKind.PMD_TIME || this == GameKind.PMD_DARKNESS

val GameKind?.isXy: Boolean
  get() = this == GameKind.POKEMON_X || this == GameKind.POKEMON_Y

val GameKind?.isOras: Boolean
  get() = this == GameKind.POKEMON_OMEGA_RUBY || this == GameKind.POKEMON_ALPHA_SAPPHIRE

val GameKind?.isSm: Boolean
  get() = this == GameKind.POKEMON_SUN || this == GameKind.POKEMON_MOON

/**
 * True for any of the six 3DS kinds; the type-chart getters use it to pick OwnTypeChart, and the
 * item-icon getter keeps "items" for these kinds.
 */
val GameKind?.isN3ds: Boolean
  get() = isXy || isOras || isSm

val GameKind?.isGoldSilver: Boolean
  get() = this == GameKind.GOLD || this == GameKind.SILVER

val GAMES_WITH_OWN_AUTO_RUN: Set<GameKind> = setOf(GameKind.SOULGOLD, GameKind.ODYSSEY)

/**
 * These private flags are getters, not stored values, so each read compares against the current
 * activeGame.
 */
private val unbound: Boolean get() = activeGame == GameKind.UNBOUND
private val emerald: Boolean get() = activeGame == GameKind.EMERALD

/**
 * Marked volatile so a write on one thread is seen by reads on other threads.
 */
@Volatile
var romHeaderCode: String = ""

// The active game's GameText, keyed by the loaded ROM's game code; null without a code.
val localText: GameText?
  get() = if (romGameCode.isEmpty()) null else gameText(romGameCode)

// English map-section name: the local GameText's base name, else Quetzal's English table
// while a translated name set is active, else the name as shown.
fun englishMapSecName(mapsec: Int, shown: String): String {
  // A base name from the ROM's own text returns at once and skips the Quetzal lookup.
  localText?.baseMapSecs?.get(mapsec)?.name?.let { return it }
  var nm = shown
  // When a translated Quetzal place set is active (places != 0), the untranslated name is read
  // from mapSecDataQuetzal; if that table lacks the section, the shown name is returned unchanged.
  if (quetzal && quetzalNames.places != 0) {
    mapSecDataQuetzal[mapsec]?.name?.let { nm = it }
  }
  return nm
}

private val seaglass: Boolean get() = activeGame == GameKind.EMERALD_SEAGLASS
private val celia: Boolean get() = activeGame == GameKind.CELIA
private val tmt2: Boolean get() = activeGame == GameKind.TMT2
private val hns: Boolean get() = activeGame == GameKind.HEART_AND_SOUL
private val lazarus: Boolean get() = activeGame == GameKind.LAZARUS
private val soulGold: Boolean get() = activeGame == GameKind.SOULGOLD
private val glazed: Boolean get() = activeGame == GameKind.GLAZED
private val imperium: Boolean get() = activeGame == GameKind.IMPERIUM
private val quetzal: Boolean get() = activeGame == GameKind.QUETZAL
private val rowe: Boolean get() = activeGame == GameKind.ROWE
private val mariomon: Boolean get() = activeGame == GameKind.MARIOMON
private val orangeIslands: Boolean get() = activeGame == GameKind.ORANGE_ISLANDS
private val rechargedYellow: Boolean get() = activeGame == GameKind.RECHARGED_YELLOW
/**
 * Uses the extension above, so it is true for all four Mystery Dungeon kinds; pmdSky and pmdTd
 * pick among them.
 */
private val pmd: Boolean get() = activeGame.isPmd
private val pmdSky: Boolean get() = activeGame == GameKind.PMD_SKY
private val pmdTd: Boolean get() = activeGame.isPmdTd
/**
 * This tests activeGame.isGen1(), not one kind, so in every `when` below the Gen 1 branches listed
 * above it (pure RGB, Brown, Yellow Legacy, Red/Blue variants) take priority for any kind that
 * also passes this test.
 */
private val yellow: Boolean get() = activeGame.isGen1()
private val redBlue: Boolean get() = activeGame.isRedBlue()
private val pureRgb: Boolean get() = activeGame.isPureRgb()
private val brown: Boolean get() = activeGame == GameKind.BROWN
private val greenJp: Boolean get() = activeGame == GameKind.GREEN_JP
/**
 * Selects Brown's v6.01 moves, items and map sections in place of the base Brown tables.
 */
@Volatile
var brownV601: Boolean = false
/**
 * When set, Red/Blue and Yellow take the gen2-graphics region map and sprite folders; it is tested
 * before gen1Shin, so it wins if both are set.
 */
@Volatile
var gen1Gen2Graphics: Boolean = false
@Volatile
var gen1Shin: Boolean = false
// Emerald Legacy runs on the Emerald kind; set with the other per-build flags from its config.
@Volatile
var emeraldLegacy: Boolean = false
private val yellowLegacy: Boolean get() = activeGame == GameKind.YELLOW_LEGACY
/**
 * Like yellow, a family test (isGen2), so Polished, Prism, Crystal Clear, Gold/Silver and Crystal
 * Legacy must be matched before the crystal branch.
 */
private val crystal: Boolean get() = isGen2(activeGame)
private val crystalClear: Boolean get() = activeGame == GameKind.CRYSTAL_CLEAR
private val crystalLegacy: Boolean get() = activeGame == GameKind.CRYSTAL_LEGACY
private val goldSilver: Boolean get() = activeGame.isGoldSilver
private val prism: Boolean get() = activeGame == GameKind.PRISM
private val polished: Boolean get() = activeGame == GameKind.POLISHED_CRYSTAL
/**
 * Read from activeGen2 at each access; picks the faithful variants of Polished Crystal's types,
 * moves and items.
 */
private val faithful: Boolean get() = activeGen2.polishedFaithful

/**
 * Built on first read only; the change map's entries replace same-key base entries, e.g. a changes
 * entry for species 25 replaces the base entry for 25, and all other keys pass through unchanged.
 */
private val speciesTypeDataPolishedCrystalFaithful: Map<Int, SpeciesTypes> by lazy {
  speciesTypeDataPolishedCrystal + speciesTypeDataPolishedCrystalFaithfulChanges
}
private val moveDataPolishedCrystalFaithful: Map<Int, MoveInfo> by lazy {
  moveDataPolishedCrystal + moveDataPolishedCrystalFaithfulChanges
}
private val itemNamesPolishedCrystalFaithful: Map<Int, String> by lazy {
  itemNamesPolishedCrystal + itemNamesPolishedCrystalFaithfulChanges
}

private val platinum: Boolean get() = activeGame == GameKind.PLATINUM
/**
 * These are family tests too, so hack-specific DS branches such as origin or renegade are placed
 * above heartGold and gen4 wherever they must win.
 */
private val heartGold: Boolean get() = activeGame.isHgss()
private val gen4: Boolean get() = activeGame.isDsGame()
private val black: Boolean get() = activeGame.isGen5()
private val black2: Boolean get() = activeGame.isBw2()
@Volatile
var originHeartGold: Boolean = false
/**
 * The flag alone is not enough: the game must also be the HEARTGOLD kind, so a flag left set while
 * another game is active has no effect.
 */
private val origin: Boolean get() = originHeartGold &&
    activeGame == GameKind.HEARTGOLD
@Volatile
var heartfeltGold: Boolean = false
private val heartfelt: Boolean get() = heartfeltGold &&
    activeGame == GameKind.HEARTGOLD
private val pcGame: Boolean get() = activeGame == GameKind.ESSENTIALS
@Volatile
var sacredGold: Boolean = false
/**
 * Unlike origin and heartfelt, this accepts either HeartGold or SoulSilver.
 */
private val drayanoHgss: Boolean get() = sacredGold &&
    (activeGame == GameKind.HEARTGOLD || activeGame == GameKind.SOULSILVER)
@Volatile
var renegadePlatinum: Boolean = false
private val renegade: Boolean get() = renegadePlatinum &&
    activeGame == GameKind.PLATINUM
@Volatile
var diamondPearl: Boolean = false
/**
 * The Diamond/Pearl flag only counts while the PLATINUM kind is active; it is matched before
 * platinum in the sprite getters for that reason.
 */
private val dp: Boolean get() = diamondPearl &&
    activeGame == GameKind.PLATINUM
@Volatile
var black2Redux: Boolean = false
@Volatile
var boundlessBlack2: Boolean = false
/**
 * Narrower than redux: Boundless only counts on the BLACK2 kind, while redux accepts any BW2 kind
 * with either flag set.
 */
private val boundless: Boolean get() = boundlessBlack2 && activeGame == GameKind.BLACK2
/**
 * True for Boundless as well, so getters that want Boundless-specific folders test boundless
 * first.
 */
private val redux: Boolean get() = (black2Redux || boundlessBlack2) &&
    activeGame.isBw2()
/**
 * Boundless takes the tables nested in its own data, Redux takes its data directly; either is null
 * until loaded, and callers then fall back with `?:`.
 */
private val b2Hack: Black2Redux.Data? get() = if (boundlessBlack2) {
    BoundlessBlack2.data?.tables
} else {
    Black2Redux.data
}
var soulGoldV12: Boolean = false
/**
 * Lazily adds one entry to the SoulGold names; if the base already has key 656, this entry
 * replaces it.
 */
private val itemNamesSoulGoldV12: Map<Int, String> by lazy {
  itemNamesSoulGold + (SOULGOLD_V12_TM75 to "TM75 Agility")
}
var amethystV141: Boolean = false
/**
 * Built once on first use from the five Ultra Violet tables and shared, so identity checks against
 * it stay valid.
 */
val fireRedHackUltraViolet: HackText by lazy {
  HackText(
    speciesNamesUltraViolet, speciesTypesUltraViolet, moveDataUltraViolet, itemNamesUltraViolet,
    mapSecNamesUltraViolet,
  )
}

/**
 * Branches are tried in order and the first matching config wins; any config that matches none
 * gives null.
 */
fun fireRedHackFor(cfg: NativeConfig?): HackText? = when {
  cfg sameAs { NATIVE_ULTRA_VIOLET } -> fireRedHackUltraViolet
  cfg sameAs { NATIVE_ROCKET_EDITION } -> fireRedHackRocketEdition
  cfg sameAs { NATIVE_ASH_GRAY } -> fireRedHackAshGray
  cfg sameAs { NATIVE_GHOST_GREY } -> fireRedHackGhostGrey
  cfg sameAs { NATIVE_GHOST_GREY_V1_0_1 } -> fireRedHackGhostGreyV101
  cfg sameAs { NATIVE_LETS_GO_PIKACHU } -> fireRedHackLetsGoPikachu
  cfg sameAs { NATIVE_LETS_GO_EEVEE } -> fireRedHackLetsGoEevee
  cfg sameAs { NATIVE_CLOVER } -> fireRedHackClover
  cfg sameAs { NATIVE_ELYSIUM_A } -> fireRedHackElysiumA
  cfg sameAs { NATIVE_ELYSIUM_B } -> fireRedHackElysiumB
  cfg sameAs { NATIVE_CRYSTAL_ADVANCE_REDUX } -> fireRedHackCrystalAdvanceRedux
  else -> null
}
/**
 * Both flags are false only while Elite Redux is active; every other game keeps bag counts and the
 * in-battle bag.
 */
val bagHasCounts: Boolean get() = activeGame != GameKind.ELITE_REDUX
val battleHasBag: Boolean get() = activeGame != GameKind.ELITE_REDUX

/**
 * Compares by identity (===) against the two shared Ghost Grey texts; with no FireRed hack running
 * it returns false.
 */
val runningGhostGrey: Boolean
  get() {
    val hack = runningFireRedHack ?: return false
    return hack === fireRedHackGhostGrey || hack === fireRedHackGhostGreyV101
  }

/**
 * Same identity test as runningGhostGrey, for the Pikachu and Eevee texts.
 */
val runningLetsGo: Boolean
  get() {
    val hack = runningFireRedHack ?: return false
    return hack === fireRedHackLetsGoPikachu || hack === fireRedHackLetsGoEevee
  }


// Games whose tables all come from the mapped emeraldHack text.
val GameKind?.usesMappedExpansion: Boolean
  get() = this == GameKind.CRESTFALL || this == GameKind.PETALBURG_DYNASTY ||
    this == GameKind.EXPANSION ||
    this == GameKind.HEART_AND_SOUL && activeNativeConfig === NATIVE_HEART_AND_SOUL_DE

/**
 * Null outside mapped-expansion games; the getters use `?: emptyMap()`, so a missing emeraldHack
 * gives empty tables rather than retail ones.
 */
val mappedExpansionText: HackText?
  get() = if (activeGame.usesMappedExpansion) emeraldHack else null

/**
 * Identity test against the two Recharged Emerald texts; chooses that hack's region-map image over
 * Emerald's.
 */
val runningRechargedEmerald: Boolean
  get() {
    val hack = runningEmeraldHack ?: return false
    return hack === hackTextRechargedEmerald || hack === hackTextRechargedEmeraldRebalanced
  }

/**
 * Only consulted for FireRed and Emerald through runningRandomized.
 */
@Volatile
var randomizedRetail: HackText? = null
@Volatile
var ownRandomizedGuide: Pair<GuideId, RandomizedGuide>? = null

/**
 * A randomized text set while another game is active is ignored here, so gameRandomized is false
 * for that game.
 */
val runningRandomized: HackText?
  get() = if (activeGame == GameKind.FIRERED || emerald) randomizedRetail else null

val gameRandomized: Boolean get() = runningRandomized != null

/**
 * Also true when the user has their own randomized guide, even if no randomized text is running.
 */
val speciesTablesRandomized: Boolean get() = gameRandomized || ownRandomizedGuide != null

/**
 * Several configs share one text: both Recharged v2.2.5 and v2.2.8 map to
 * hackTextRechargedEmerald, and Epsilon v1.0.4 and v1.0.5 share one text; any other config gives
 * null.
 */
fun emeraldHackFor(cfg: NativeConfig?): HackText? = when {
  cfg sameAs { NATIVE_ROYAL_SAPPHIRE } -> hackTextRoyalSapphire
  cfg sameAs { NATIVE_RECHARGED_EMERALD_V2_2_5 } || cfg sameAs { NATIVE_RECHARGED_EMERALD_V2_2_8 } -> hackTextRechargedEmerald
  cfg sameAs { NATIVE_RECHARGED_EMERALD_REBALANCED_V2_2_8 } -> hackTextRechargedEmeraldRebalanced
  cfg sameAs { NATIVE_EPSILON_EMERALD } || cfg sameAs { NATIVE_EPSILON_EMERALD_V1_0_3 } -> hackTextEpsilonEmerald
  cfg sameAs { NATIVE_EPSILON_EMERALD_V1_0_4 } || cfg sameAs { NATIVE_EPSILON_EMERALD_V1_0_5 } -> hackTextEpsilonEmeraldV1_0_4
  else -> null
}

// Whether the region map is read from the ROM rather than from bundled images.
val readsRomRegionMap: Boolean
  get() = !isGameBoyGame(activeGame) && !activeGame.isDsGame() && !rechargedYellow && !mercury &&
    !activeGame.usesMappedExpansion &&
    (activeGame != GameKind.FIRERED || runningFireRedHack?.ownRegionMap == true)

/**
 * Picks Mariomon v1.3 species, moves, types and map sections over the base tables.
 */
var mariomonV13: Boolean = false
private val gaia: Boolean get() = activeGame == GameKind.GAIA
private val radicalRed: Boolean get() = activeGame == GameKind.RADICAL_RED
private val amethyst: Boolean get() = activeGame == GameKind.AMETHYST
private val odyssey: Boolean get() = activeGame == GameKind.ODYSSEY
private val mercury: Boolean get() = activeGame == GameKind.MERCURY
private val swordShield: Boolean get() = activeGame == GameKind.SWORD_SHIELD
/**
 * First non-null of the FireRed hack, the Emerald hack and the randomized retail text; each
 * getter's final else uses it, so a game reaching that branch with a hack running gets the hack's
 * merged tables.
 */
private val frHack: HackText? get() = runningFireRedHack
  ?: runningEmeraldHack
  ?: runningRandomized
private val gsChronicles: Boolean get() = activeGame == GameKind.GS_CHRONICLES
private val rhythm: Boolean get() = activeGame == GameKind.RHYTHM
@Volatile
var rhythmV160: Boolean = false
private val oopsAllEevees: Boolean get() = activeGame == GameKind.OOPS_ALL_EEVEES
private val superDarkWorship: Boolean get() = activeGame == GameKind.SUPER_DARK_WORSHIP
private val pisces: Boolean get() = activeGame == GameKind.PISCES
private val azoth: Boolean get() = activeGame == GameKind.AZOTH
// Rogue and Seaglass use the National Dex species tables.
private val nationalDexSpecies: Boolean get() = activeGame == GameKind.EMERALD_ROGUE || activeGame == GameKind.EMERALD_SEAGLASS
/**
 * Rogue also passes nationalDexSpecies; where a getter lists rogue first, Rogue keeps its own
 * table and only Seaglass reaches the National Dex branch.
 */
private val rogue: Boolean get() = activeGame == GameKind.EMERALD_ROGUE
private val eliteRedux: Boolean get() = activeGame == GameKind.ELITE_REDUX
private val teamRocket: Boolean get() = activeGame == GameKind.TEAM_ROCKET
private val wishes: Boolean get() = activeGame == GameKind.WISHES
private val ceruleum: Boolean get() = activeGame == GameKind.CERULEUM
private val recordKeepers: Boolean get() = activeGame == GameKind.RECORDKEEPERS
private val gen3Evolved: Boolean get() = activeGame == GameKind.GEN3_EVOLVED
private val platinumEmerald: Boolean get() = activeGame == GameKind.PLATINUM_EMERALD
private val hnsLegends: Boolean get() = activeGame == GameKind.HNS_LEGENDS
private val dreamstone: Boolean get() = activeGame == GameKind.DREAMSTONE
private val monomyth: Boolean get() = activeGame == GameKind.MONOMYTH
var eliteRedux265_3: Boolean = false
var monomythV1_2: Boolean = false
var teamRocketV3: Boolean = false

/**
 * Resolution order: the ROM's GameText species if present, then the first matching game branch,
 * then any running hack's merged names, then retail names.
 */
val activeSpeciesNames: Map<Int, String>
  get() = localText?.species ?: when {
    // Sky first, then Time/Darkness; any other Mystery Dungeon kind gets Red Rescue Team names.
    pmd -> when {
      pmdSky -> speciesNamesPmdSky
      pmdTd -> speciesNamesPmdTd
      else -> speciesNamesPmdRed
    }
    // Mercury never falls back to retail tables: without its running FireRed hack the map is
    // empty.
    mercury -> runningFireRedHack?.species ?: emptyMap()
    // Names merged from the DS data when NdsArt has loaded them, else the bundled table.
    black -> NdsArt.names?.speciesMerged ?: speciesNamesBlack
    gen4 -> NdsArt.names?.speciesMerged ?: speciesNamesPlatinum
    pureRgb -> speciesNamesPureRgb
    brown -> speciesNamesBrown
    yellow -> speciesNamesYellow
    polished -> speciesNamesPolishedCrystal
    prism -> speciesNamesPrism
    crystal -> speciesNamesCrystal
    unbound -> speciesNamesUnbound
    gaia -> speciesNamesGaia
    radicalRed -> getSpeciesNamesRadicalRed()
    odyssey -> fireRedHackOdyssey.speciesMerged
    rogue -> getSpeciesNamesRogue()
    // Listed after rogue, so Rogue keeps its own names and only Seaglass takes the National Dex
    // table.
    nationalDexSpecies -> speciesNamesNationalDex
    amethyst -> {
      if (amethystV141) getSpeciesNamesAmethystV141()
      else speciesNamesAmethyst
    }
    celia -> speciesNamesCelia
    tmt2 -> speciesNamesTmt2
    // Empty when no mapped emeraldHack text is loaded.
    activeGame.usesMappedExpansion -> mappedExpansionText?.species ?: emptyMap()
    hns -> speciesNamesHns
    lazarus -> speciesNamesLazarus
    soulGold -> speciesNamesSoulGold
    glazed -> getSpeciesNamesGlazed()
    imperium -> speciesNamesImperium
    quetzal -> when {
      // A translated species set (species != 0) overlays Spanish names on the base; otherwise the
      // German text is used only on the German build, else the base names.
      quetzalNames.species != 0 -> speciesNamesQuetzalSpanish
      else -> runningQuetzalGermanText?.species ?: speciesNamesQuetzal
    }
    rowe -> speciesNamesRowe
    orangeIslands -> speciesNamesOrangeIslands
    swordShield -> getSpeciesNamesSwordShield()
    gsChronicles -> speciesNamesGsChronicles
    // The version-specific branch must precede plain rhythm, or v1.6.0 would get the older names.
    rhythm && rhythmV160 -> getSpeciesNamesRhythmV160()
    rhythm -> speciesNamesRhythm
    oopsAllEevees -> speciesNamesOopsAllEevees
    superDarkWorship -> speciesNamesSuperDarkWorship
    azoth -> speciesNamesAzoth
    pisces -> speciesNamesPisces
    rechargedYellow -> getSpeciesNamesRechargedYellow()
    mariomon -> {
      if (mariomonV13) speciesNamesMariomonV13
      else speciesNamesMariomon
    }
    eliteRedux ->
      if (eliteRedux265_3) speciesNamesEliteRedux265_3 else speciesNamesEliteRedux
    teamRocket ->
      if (teamRocketV3) speciesNamesTeamRocketV3 else speciesNamesTeamRocket
    wishes -> speciesNamesWishes
    ceruleum -> speciesNamesCeruleum
    recordKeepers -> speciesNamesRecordKeepers
    gen3Evolved -> getSpeciesNamesGen3Evolved()
    platinumEmerald -> speciesNamesPlatinumEmerald
    hnsLegends -> getSpeciesNamesHnsLegends()
    dreamstone -> getSpeciesNamesDreamstone()
    monomyth -> speciesNamesMonomyth
    else -> frHack?.speciesMerged ?: speciesNames
  }

/**
 * Consulted only while SoulGold runs under the German v1.2 config; otherwise the base SoulGold
 * moves apply.
 */
var soulGoldGermanMoves: Map<Int, MoveInfo>? = null

/**
 * Same resolution order as activeSpeciesNames: the ROM's GameText moves, then game branches, then
 * the running hack's merged moves, then retail moves.
 */
val activeMoveData: Map<Int, MoveInfo>
  get() = localText?.moveData ?: when {
    pmd -> when {
      pmdSky -> moveDataPmdSky
      pmdTd -> moveDataPmdTd
      else -> moveDataPmdRed
    }
    mercury -> runningFireRedHack?.moves ?: emptyMap()
    // Checked before black so Redux and Boundless use the hack's moves; the chain falls back to
    // NdsArt's merged moves, then Black's.
    redux -> b2Hack?.moveData ?: NdsArt.names?.movesMerged ?: moveDataBlack
    black -> NdsArt.names?.movesMerged ?: moveDataBlack
    // Each DS hack falls back in the same order: its loaded data, then NdsArt's merged moves, then
    // Platinum's table.
    origin -> OriginHeartGold.data?.moveData ?: NdsArt.names?.movesMerged ?: moveDataPlatinum
    heartfelt -> HeartfeltGold.data?.moveData ?: NdsArt.names?.movesMerged ?: moveDataPlatinum
    drayanoHgss -> SacredGold.data?.moveData ?: NdsArt.names?.movesMerged ?: moveDataPlatinum
    renegade -> RenegadePlatinum.data?.moveData ?: NdsArt.names?.movesMerged ?: moveDataPlatinum
    // Reached only when none of the DS hack branches above matched.
    gen4 -> NdsArt.names?.movesMerged ?: moveDataPlatinum
    pureRgb -> moveDataPureRgb
    brown -> if (brownV601) moveDataBrownV601 else moveDataBrown
    yellowLegacy -> moveDataYellowLegacy
    // Shin Red is tested before yellow, since the yellow family test would otherwise catch it.
    redBlue && gen1Shin -> getMoveDataShinRed()
    yellow -> moveDataYellow
    polished -> if (faithful) moveDataPolishedCrystalFaithful else moveDataPolishedCrystal
    prism -> moveDataPrism
    crystalLegacy -> moveDataCrystalLegacy
    crystal -> moveDataCrystal
    unbound -> moveDataUnbound
    celia -> moveDataCelia
    tmt2 -> getMoveDataTmt2()
    activeGame.usesMappedExpansion -> mappedExpansionText?.moves ?: emptyMap()
    hns -> moveDataHns
    lazarus -> moveDataLazarus
    seaglass -> moveDataSeaglass
    // The German move table only applies to the German SoulGold build.
    soulGold -> soulGoldGermanMoves?.takeIf { activeNativeConfig === NATIVE_SOULGOLD_V1_2_DE_ALPHA1 } ?: moveDataSoulGold
    rogue -> moveDataRogue
    radicalRed -> moveDataRadicalRed
    glazed -> moveDataGlazed
    imperium -> getMoveDataImperium()
    // Language chosen by quetzalNames.moves; see quetzalMoves for the v0.84 and German cases.
    quetzal -> quetzalMoves(quetzalNames.moves)
    rowe -> moveDataRowe
    orangeIslands -> getMoveDataOrangeIslands()
    swordShield -> moveDataSwordShield
    gsChronicles -> moveDataGsChronicles
    rhythm -> moveDataRhythm
    oopsAllEevees -> moveDataOopsAllEevees
    superDarkWorship -> moveDataSuperDarkWorship
    azoth -> moveDataAzoth
    pisces -> moveDataPisces
    rechargedYellow -> moveDataRechargedYellow
    mariomon -> if (mariomonV13) moveDataMariomonV13 else moveDataMariomon
    amethyst -> moveDataAmethyst
    gaia -> moveDataGaia
    eliteRedux -> if (eliteRedux265_3) moveDataEliteRedux265_3 else moveDataEliteRedux
    teamRocket -> if (teamRocketV3) moveDataTeamRocketV3 else moveDataTeamRocket
    wishes -> getMoveDataWishes()
    ceruleum -> moveDataCeruleum
    recordKeepers -> moveDataRecordKeepers
    gen3Evolved -> moveDataGen3Evolved
    platinumEmerald -> moveDataPlatinumEmerald
    hnsLegends -> moveDataHnsLegends
    dreamstone -> moveDataDreamstone
    monomyth -> if (monomythV1_2) moveDataMonomythV1_2 else moveDataMonomyth
    // Odyssey always uses its own FireRed-hack text here, whichever hack is running.
    odyssey -> fireRedHackOdyssey.movesMerged
    else -> frHack?.movesMerged ?: moveData
  }

/**
 * The ROM's GameText items win; otherwise branches pick per game, with the running hack's or
 * retail names last.
 */
val activeItemNames: Map<Int, String>
  get() = localText?.items ?: when {
    pmd -> when {
      pmdSky -> itemNamesPmdSky
      pmdTd -> itemNamesPmdTd
      else -> itemNamesPmdRed
    }
    mercury -> runningFireRedHack?.items ?: emptyMap()
    // Tested before black, so a kind passing both tests gets Black 2's added items; the fallback
    // concatenates Black's names with Black 2's additions.
    black2 -> NdsArt.names?.itemsMerged(false) ?: itemNamesBlack + itemNamesBlack2Added
    black -> NdsArt.names?.itemsMerged(false) ?: itemNamesBlack
    // HeartGold is the only caller here that passes true to itemsMerged.
    heartGold -> NdsArt.names?.itemsMerged(true) ?: itemNamesHeartGold
    platinum -> NdsArt.names?.itemsMerged(false) ?: itemNamesPlatinum
    pureRgb -> itemNamesPureRgb
    brown -> if (brownV601) itemNamesBrownV601 else itemNamesBrown
    redBlue && gen1Shin -> itemNamesShinRed
    yellow -> itemNamesYellow
    polished -> if (faithful) itemNamesPolishedCrystalFaithful else itemNamesPolishedCrystal
    prism -> itemNamesPrism
    crystalClear -> itemNamesCrystalClear
    goldSilver -> itemNamesGoldSilver
    crystalLegacy -> getItemNamesCrystalLegacy()
    crystal -> itemNamesCrystal
    unbound -> itemNamesUnbound
    amethyst -> if (amethystV141) getItemNamesAmethystV141() else itemNamesAmethyst
    seaglass -> itemNamesSeaglass
    celia -> itemNamesCelia
    tmt2 -> itemNamesTmt2
    activeGame.usesMappedExpansion -> mappedExpansionText?.items ?: emptyMap()
    // Uses the Hasep names whenever runningHasep is non-null, else the base Heart and Soul names.
    hns -> if (runningHasep != null) itemNamesHasep else itemNamesHns
    lazarus -> getItemNamesLazarus()
    soulGold -> if (soulGoldV12) itemNamesSoulGoldV12 else itemNamesSoulGold
    rogue -> getItemNamesRogue()
    radicalRed -> getItemNamesRadicalRed()
    glazed -> itemNamesGlazed
    imperium -> itemNamesImperium
    // Language chosen by quetzalNames.items; see quetzalItems.
    quetzal -> quetzalItems(quetzalNames.items)
    rowe -> getItemNamesRowe()
    orangeIslands -> getItemNamesOrangeIslands()
    swordShield -> itemNamesSwordShield
    gsChronicles -> itemNamesGsChronicles
    rhythm -> itemNamesRhythm
    oopsAllEevees -> getItemNamesOopsAllEevees()
    superDarkWorship -> getItemNamesSuperDarkWorship()
    azoth -> itemNamesAzoth
    pisces -> itemNamesPisces
    rechargedYellow -> itemNamesRechargedYellow
    mariomon -> getItemNamesMariomon()
    eliteRedux -> if (eliteRedux265_3) itemNamesEliteRedux265_3 else itemNamesEliteRedux
    teamRocket -> if (teamRocketV3) itemNamesTeamRocketV3 else itemNamesTeamRocket
    wishes -> itemNamesWishes
    ceruleum -> itemNamesCeruleum
    recordKeepers -> itemNamesRecordKeepers
    gen3Evolved -> itemNamesGen3Evolved
    platinumEmerald -> itemNamesPlatinumEmerald
    hnsLegends -> getItemNamesHnsLegends()
    dreamstone -> getItemNamesDreamstone()
    monomyth -> itemNamesMonomyth
    odyssey -> fireRedHackOdyssey.itemsMerged
    else -> frHack?.itemsMerged ?: itemNames
  }

/**
 * No localText step: species types always come from the bundled, hack or loaded DS tables.
 */
val activeSpeciesTypeData: Map<Int, SpeciesTypes>
  get() = when {
    pmd -> when {
      pmdSky -> speciesTypeDataPmdSky
      pmdTd -> speciesTypeDataPmdTd
      else -> speciesTypeDataPmdRed
    }
    mercury -> runningFireRedHack?.types ?: emptyMap()
    // Redux and Boundless take the hack's types when loaded, else Black's.
    redux -> b2Hack?.speciesTypes ?: speciesTypesBlack
    black -> speciesTypesBlack
    origin -> OriginHeartGold.data?.speciesTypes ?: speciesTypesPlatinum
    heartfelt -> HeartfeltGold.data?.speciesTypes ?: speciesTypesPlatinum
    drayanoHgss -> SacredGold.data?.speciesTypes ?: speciesTypesPlatinum
    renegade -> RenegadePlatinum.data?.speciesTypes ?: speciesTypesPlatinum
    gen4 -> speciesTypesPlatinum
    pureRgb -> speciesTypeDataPureRgb
    brown -> speciesTypeDataBrown
    yellow -> getSpeciesTypeDataYellow()
    polished -> if (faithful) speciesTypeDataPolishedCrystalFaithful else speciesTypeDataPolishedCrystal
    prism -> speciesTypeDataPrism
    crystal -> speciesTypeDataCrystal
    unbound -> getSpeciesTypeDataUnbound()
    tmt2 -> speciesTypeDataTmt2
    activeGame.usesMappedExpansion -> mappedExpansionText?.types ?: emptyMap()
    hns -> getSpeciesTypeDataHns()
    lazarus -> speciesTypeDataLazarus
    seaglass -> speciesTypeDataSeaglass
    soulGold -> speciesTypeDataSoulGold
    celia -> speciesTypeDataCelia
    rogue -> getSpeciesTypeDataRogue()
    radicalRed -> speciesTypeDataRadicalRed
    glazed -> speciesTypeDataGlazed
    imperium -> speciesTypeDataImperium
    quetzal -> speciesTypeDataQuetzal
    rowe -> speciesTypeDataRowe
    orangeIslands -> speciesTypeDataOrangeIslands
    swordShield -> speciesTypeDataSwordShield
    gsChronicles -> speciesTypeDataGsChronicles
    rhythm && rhythmV160 -> speciesTypeDataRhythmV160
    rhythm -> speciesTypeDataRhythm
    oopsAllEevees -> speciesTypeDataOopsAllEevees
    superDarkWorship -> speciesTypeDataSuperDarkWorship
    azoth -> speciesTypeDataAzoth
    pisces -> speciesTypeDataPisces
    mariomon -> if (mariomonV13) speciesTypeDataMariomonV13 else speciesTypeDataMariomon
    // Tested on its own without a game-kind check, and only reached when no earlier branch
    // matched.
    emeraldLegacy -> speciesTypeDataEmeraldLegacy
    eliteRedux -> if (eliteRedux265_3) speciesTypeDataEliteRedux265_3 else speciesTypeDataEliteRedux
    teamRocket -> if (teamRocketV3) speciesTypeDataTeamRocketV3 else speciesTypeDataTeamRocket
    wishes -> speciesTypeDataWishes
    ceruleum -> getSpeciesTypeDataCeruleum()
    recordKeepers -> getSpeciesTypeDataRecordKeepers()
    gen3Evolved -> speciesTypeDataGen3Evolved
    platinumEmerald -> speciesTypeDataPlatinumEmerald
    hnsLegends -> getSpeciesTypeDataHnsLegends()
    dreamstone -> speciesTypeDataDreamstone
    monomyth -> speciesTypeDataMonomyth
    odyssey -> fireRedHackOdyssey.typesMerged
    else -> frHack?.typesMerged ?: speciesTypeData
  }

// Slots 412-414 take Deoxys' types.
private val speciesTypeDataEmeraldLegacy: Map<Int, SpeciesTypes> by lazy {
  // getValue throws if the base table has no entry for 410, which makes this lazy init fail on its
  // first read.
  val deoxys = speciesTypeData.getValue(SPECIES_DEOXYS)
  // Maps each of 412, 413 and 414 to Deoxys' types; `+` replaces any existing entries for those
  // keys and keeps all others.
  speciesTypeData + (412..414).associateWith { deoxys }
}

/**
 * Mercury gets no chart. For 3DS kinds the own chart is used only once OwnTypeChart has names;
 * before that they fall through to the later branches.
 */
val activeTypeEffectiveness: Map<Int, Int>
  get() = when {
    mercury -> emptyMap()
    pcGame -> PcGameTypes.chart
    activeGame.isN3ds && OwnTypeChart.names.isNotEmpty() -> OwnTypeChart.chart
    // Each DS hack uses its loaded chart, else Glazed's chart.
    origin -> OriginHeartGold.data?.typeChart ?: typeEffectivenessGlazed
    heartfelt -> HeartfeltGold.data?.typeChart ?: typeEffectivenessGlazed
    renegade -> RenegadePlatinum.data?.typeChart ?: typeEffectivenessGlazed
    redux -> b2Hack?.typeChart ?: typeEffectivenessGlazed
    pureRgb -> typeEffectivenessPureRgb
    brown -> typeEffectivenessBrown
    yellowLegacy -> typeEffectivenessYellowLegacy
    redBlue && gen1Shin -> typeEffectivenessShinRed
    yellow -> typeEffectivenessYellow
    polished -> typeEffectivenessPolishedCrystal
    prism -> typeEffectivenessPrism
    crystal -> typeEffectivenessCrystal
    // cfruTypes covers Radical Red, Amethyst, Gaia and the other hacks listed there; none of them
    // has a branch of its own in this getter.
    unbound || cfruTypes -> typeEffectivenessUnbound
    // Seaglass takes Heart and Soul's chart, matching its type names below.
    seaglass -> typeEffectivenessHns
    tmt2 -> typeEffectivenessTmt2
    hns -> typeEffectivenessHns
    lazarus -> typeEffectivenessLazarus
    soulGold -> typeEffectivenessSoulGold
    celia -> typeEffectivenessCelia
    rogue -> typeEffectivenessRogue
    glazed -> typeEffectivenessGlazed
    imperium -> typeEffectivenessImperium
    quetzal -> typeEffectivenessQuetzal
    rowe -> typeEffectivenessRowe
    orangeIslands -> typeEffectivenessOrangeIslands
    mariomon -> typeEffectivenessMariomon
    pisces -> typeEffectivenessPisces
    eliteRedux -> typeEffectivenessEliteRedux
    teamRocket -> if (teamRocketV3) typeEffectivenessTeamRocketV3 else typeEffectivenessTeamRocket
    wishes -> typeEffectivenessWishes
    ceruleum -> typeEffectivenessCeruleum
    recordKeepers -> typeEffectivenessRecordKeepers
    platinumEmerald -> typeEffectivenessPlatinumEmerald
    // Gen 3 Evolved and the mapped-expansion games share one chart and, below, one set of type
    // names.
    gen3Evolved || activeGame.usesMappedExpansion -> typeEffectivenessGen3Evolved
    hnsLegends -> typeEffectivenessHnsLegends
    dreamstone -> typeEffectivenessDreamstone
    monomyth -> typeEffectivenessMonomyth
    // Odyssey falls back to the retail chart when its own text has none.
    odyssey -> fireRedHackOdyssey.typeChart ?: typeEffectiveness
    else -> frHack?.typeChart ?: typeEffectiveness
  }

/**
 * Branches mirror activeTypeEffectiveness so names and chart come from the same source for each
 * game.
 */
val activeTypeNames: Map<Int, String>
  get() = when {
    pcGame -> PcGameTypes.names
    // Same guard as the chart: own names only once OwnTypeChart has loaded some.
    activeGame.isN3ds && OwnTypeChart.names.isNotEmpty() -> OwnTypeChart.names
    origin -> OriginHeartGold.typeNames
    heartfelt -> HeartfeltGold.typeNames
    renegade -> RenegadePlatinum.typeNames
    // Both Redux and Boundless (redux is true for either) take Black2Redux.typeNames.
    redux -> Black2Redux.typeNames
    pureRgb -> typeNamesPureRgb
    brown -> typeNamesBrown
    yellowLegacy -> typeNamesYellowLegacy
    redBlue && gen1Shin -> typeNamesShinRed
    yellow -> typeNamesYellow
    polished -> typeNamesPolishedCrystal
    prism -> typeNamesPrism
    crystal -> typeNamesCrystal
    unbound || cfruTypes -> typeNamesUnbound
    odyssey -> fireRedHackOdyssey.typeNamesMerged
    seaglass -> typeNamesHns
    tmt2 -> typeNamesTmt2
    hns -> typeNamesHns
    lazarus -> typeNamesLazarus
    soulGold -> typeNamesSoulGold
    celia -> typeNamesCelia
    rogue -> typeNamesRogue
    glazed -> typeNamesGlazed
    imperium -> typeNamesImperium
    quetzal -> typeNamesQuetzal
    rowe -> typeNamesRowe
    orangeIslands -> typeNamesOrangeIslands
    mariomon -> typeNamesMariomon
    pisces -> typeNamesPisces
    eliteRedux -> typeNamesEliteRedux
    teamRocket -> if (teamRocketV3) typeNamesTeamRocketV3 else typeNamesTeamRocket
    wishes -> typeNamesWishes
    ceruleum -> typeNamesCeruleum
    recordKeepers -> typeNamesRecordKeepers
    platinumEmerald -> typeNamesPlatinumEmerald
    gen3Evolved || activeGame.usesMappedExpansion -> typeNamesGen3Evolved
    hnsLegends -> typeNamesHnsLegends
    dreamstone -> typeNamesDreamstone
    monomyth -> typeNamesMonomyth
    else -> frHack?.typeNamesMerged ?: typeNames
  }

/**
 * Mystery Dungeon, Mercury, DS games and mapped-expansion games get no map sections unless the
 * ROM's GameText supplies them.
 */
val activeMapSecData: Map<Int, MapSecInfo>
  get() = localText?.mapSecData ?: when {
    pmd -> emptyMap()
    mercury -> emptyMap()
    gen4 -> emptyMap()
    pureRgb -> mapSecDataPureRgb
    brown -> if (brownV601) mapSecDataBrownV601 else getMapSecDataBrown()
    yellow -> mapSecDataYellow
    polished -> mapSecDataPolishedCrystal
    prism -> mapSecDataPrism
    crystalClear -> mapSecDataCrystalClear
    goldSilver -> mapSecDataGoldSilver
    crystal -> mapSecDataCrystal
    unbound -> mapSecDataUnbound
    // The running Emerald hack's merged sections win; without one, retail Emerald's are used.
    emerald -> runningEmeraldHack?.emeraldMapSecsMerged ?: mapSecDataEmerald
    // Seaglass and Too Many Types 2 reuse retail Emerald's sections.
    seaglass || tmt2 -> mapSecDataEmerald
    activeGame.usesMappedExpansion -> emptyMap()
    hns -> mapSecDataHns
    lazarus -> mapSecDataLazarus
    soulGold -> mapSecDataSoulGold
    rogue -> mapSecDataRogue
    glazed -> mapSecDataGlazed
    imperium -> mapSecDataImperium
    // Language chosen by quetzalNames.places; see quetzalMapSecs.
    quetzal -> quetzalMapSecs(quetzalNames.places)
    rowe -> mapSecDataRowe
    orangeIslands -> mapSecDataOrangeIslands
    swordShield -> mapSecDataSwordShield
    gsChronicles -> mapSecDataGsChronicles
    rhythm -> mapSecDataRhythm
    oopsAllEevees -> mapSecDataOopsAllEevees
    superDarkWorship -> mapSecDataSuperDarkWorship
    azoth -> mapSecDataAzoth
    pisces -> mapSecDataPisces
    rechargedYellow -> mapSecDataRechargedYellow
    mariomon -> if (mariomonV13) mapSecDataMariomonV13 else mapSecDataMariomon
    eliteRedux -> mapSecDataEliteRedux
    teamRocket -> if (teamRocketV3) mapSecDataTeamRocketV3 else mapSecDataTeamRocket
    wishes -> mapSecDataWishes
    ceruleum -> mapSecDataCeruleum
    recordKeepers -> mapSecDataRecordKeepers
    gen3Evolved -> mapSecDataGen3Evolved
    platinumEmerald -> getMapSecDataPlatinumEmerald()
    hnsLegends -> mapSecDataHnsLegends
    dreamstone -> mapSecDataDreamstone
    monomyth -> mapSecDataMonomyth
    else -> frHack?.mapSecsMerged ?: mapSecData
  }

/**
 * The fifth image is reused from Emerald's image list, at index 0.
 */
private val regionMapImagesQuetzalOnMap = arrayOf(
  "quetzal_kanto", "quetzal_sevii123", "quetzal_sevii45", "quetzal_sevii67", regionMapImagesEmerald[0], "quetzal_johto",
)

// Quetzal's sections placed with FireRed's geometry, shifted onto Quetzal's map. Sections
// FireRed lacks or doesn't place keep their own data; sections without a size only take the region.
private val mapSecDataQuetzalOnMap: Map<Int, MapSecInfo> by lazy {
  // Every Quetzal key is kept. Example: FireRed's entry region=0, x=10, y=7, w=2, h=1 gives region
  // 0, x 7, y 5, w 2, h 1; with w=0 only the region is copied, and a negative FireRed region
  // leaves the entry as it was.
  mapSecDataQuetzal.mapValues { (id, info) ->
    val fr = mapSecData[id] ?: return@mapValues info
    if (fr.region < 0) return@mapValues info
    if (fr.w == 0) info.copy(region = fr.region)
    else info.copy(region = fr.region, x = fr.x + QUETZAL_MAP_DX, y = fr.y + QUETZAL_MAP_DY, w = fr.w, h = fr.h)
  }
}
/**
 * Each FireRed layout is shifted by the same offsets as the sections, so sections and layouts stay
 * aligned; every other field is copied.
 */
val regionLayoutsQuetzal: List<RegionLayout> by lazy {
  regionLayoutsFireRed.map {
    RegionLayout(it.offX + QUETZAL_MAP_DX, it.offY + QUETZAL_MAP_DY, it.w, it.h, it.none, it.layers, it.cellBytes)
  }
}
// Which translated Quetzal name sets are active (0 = original names, 1 = Spanish, 2 = Latin American).
@Volatile
var quetzalNames: QuetzalNames = QuetzalNames()

/**
 * Used only under the German Quetzal config, through runningQuetzalGermanText.
 */
@Volatile
var quetzalGermanText: QuetzalGermanText? = null
// The German text only applies to the German Quetzal build.
private val runningQuetzalGermanText: QuetzalGermanText?
  get() = if (activeNativeConfig !== NATIVE_QUETZAL_DE_V1) null else quetzalGermanText

/**
 * Spanish names replace base names for the same ids; ids without a Spanish name keep the base
 * name.
 */
private val speciesNamesQuetzalSpanish: Map<Int, String> by lazy { speciesNamesQuetzal + speciesNamesQuetzalEs }
/**
 * Renames moves only; every other move field is kept from the base table.
 */
private val moveDataQuetzalEs: Map<Int, MoveInfo> by lazy { moveDataQuetzal.renamed(moveNamesQuetzalEs) }
private val moveDataQuetzalLa: Map<Int, MoveInfo> by lazy { moveDataQuetzal.renamed(moveNamesQuetzalLa) }
private val itemNamesQuetzalSpanish: Map<Int, String> by lazy { getItemNamesQuetzal() + itemNamesQuetzalEs }
private val itemNamesQuetzalLatam: Map<Int, String> by lazy { getItemNamesQuetzal() + itemNamesQuetzalLa }
private val mapSecDataQuetzalEs: Map<Int, MapSecInfo> by lazy { mapSecDataQuetzalOnMap.renamedSecs(mapSecNamesQuetzalEs) }
private val mapSecDataQuetzalLa: Map<Int, MapSecInfo> by lazy { mapSecDataQuetzalOnMap.renamedSecs(mapSecNamesQuetzalLa) }

/**
 * Keeps every key of the receiver; ids absent from names keep their value, and ids present only in
 * names are dropped. E.g. names {5:"X"} over {5:a, 6:b} gives {5:a named "X", 6:b}.
 */
private fun Map<Int, MoveInfo>.renamed(names: Map<Int, String>) =
  mapValues { (id, base) -> names[id]?.let { base.copy(name = it) } ?: base }
private fun Map<Int, MapSecInfo>.renamedSecs(names: Map<Int, String>) =
  mapValues { (id, info) -> names[id]?.let { info.copy(name = it) } ?: info }

/**
 * Recharged Yellow reuses the retail sections with its own names swapped in.
 */
private val mapSecDataRechargedYellow: Map<Int, MapSecInfo> by lazy { mapSecData.renamedSecs(mapSecNamesRechargedYellow) }

/**
 * Language 1 is Spanish, 2 Latin American, anything else the base. The v0.84 path has no German
 * case; elsewhere the German text is used only on the German build.
 */
private fun quetzalMoves(lang: Int): Map<Int, MoveInfo> =
  if (quetzalV084) when (lang) {
    1 -> moveDataQuetzalV084Es
    2 -> moveDataQuetzalV084La
    else -> moveDataQuetzalV084
  } else when (lang) {
    1 -> moveDataQuetzalEs
    2 -> moveDataQuetzalLa
    else -> runningQuetzalGermanText?.moves ?: moveDataQuetzal
  }

/**
 * Items have no v0.84 split; v1 only changes the Latin American names.
 */
private fun quetzalItems(lang: Int): Map<Int, String> = when (lang) {
  1 -> itemNamesQuetzalSpanish
  2 -> if (quetzalV1) itemNamesQuetzalLatamV1 else itemNamesQuetzalLatam
  else -> runningQuetzalGermanText?.items ?: getItemNamesQuetzal()
}

private val itemNamesQuetzalLatamV1: Map<Int, String> by lazy { itemNamesQuetzalLatam + itemNamesQuetzalLaV1Changes }

var quetzalV1: Boolean = false

/**
 * v0.84 has no Latin American sections, so language 2 under v0.84 gets the base v0.84 sections.
 */
private fun quetzalMapSecs(lang: Int): Map<Int, MapSecInfo> =
  if (quetzalV084) {
    if (lang == 1) mapSecDataQuetzalV084Es else mapSecDataQuetzalV084
  } else when (lang) {
    1 -> mapSecDataQuetzalEs
    2 -> mapSecDataQuetzalLa
    else -> mapSecDataQuetzalOnMap
  }

var quetzalV084: Boolean = false

/**
 * The v0.84 changes replace base moves for the same ids; the language variants below rename this
 * merged table.
 */
private val moveDataQuetzalV084: Map<Int, MoveInfo> by lazy { moveDataQuetzal + moveDataQuetzalV084Changes }
private val moveDataQuetzalV084Es: Map<Int, MoveInfo> by lazy { moveDataQuetzalV084.renamed(moveNamesQuetzalEs) }
private val moveDataQuetzalV084La: Map<Int, MoveInfo> by lazy { moveDataQuetzalV084.renamed(moveNamesQuetzalLa) }
// Quetzal's sections below 256, placed with Emerald's geometry where Emerald has the section.
private val mapSecDataQuetzalV084: Map<Int, MapSecInfo> by lazy {
  // Keys 256 and above are dropped; each kept section takes Emerald's region and position when
  // Emerald has that id, else stays as it was.
  mapSecDataQuetzal.filterKeys { it < 256 }.mapValues { (id, info) ->
    mapSecDataEmerald[id]?.let { em ->
      info.copy(region = em.region, x = em.x, y = em.y, w = em.w, h = em.h)
    } ?: info
  }
}
private val mapSecDataQuetzalV084Es: Map<Int, MapSecInfo> by lazy { mapSecDataQuetzalV084.renamedSecs(mapSecNamesQuetzalEs) }

private val regionMapImagesSeaglass = arrayOf("seaglass")
private val regionMapImagesRechargedEmerald = arrayOf("recharged_emerald")

/**
 * An empty array means no bundled region-map image for the game.
 */
val activeRegionMapImages: Array<String>
  get() = when {
    mercury || activeGame.usesMappedExpansion -> emptyArray()
    // The gen2-graphics branch comes before Shin Red, so it wins when both flags are set.
    redBlue && gen1Gen2Graphics -> arrayOf("red_gen2_graphics")
    redBlue && gen1Shin -> arrayOf("shin_red")
    redBlue -> arrayOf("red_blue")
    greenJp -> arrayOf("green")
    brown -> arrayOf("brown")
    pureRgb -> arrayOf(Gen1Art.pureTownMapName(activeGame))
    gen4 -> emptyArray()
    yellowLegacy -> arrayOf("yellow_legacy")
    yellow && gen1Gen2Graphics -> arrayOf("yellow_gen2_graphics")
    yellow -> arrayOf("yellow")
    polished -> Gen2Art.POLISHED_TOWN_MAPS
    prism -> Gen2Art.PRISM_TOWN_MAPS
    crystalClear -> Gen2Art.CRYSTAL_CLEAR_TOWN_MAPS
    goldSilver -> Gen2Art.GOLD_SILVER_TOWN_MAPS
    crystalLegacy -> Gen2Art.CRYSTAL_LEGACY_TOWN_MAPS
    crystal -> Gen2Art.CRYSTAL_TOWN_MAPS
    unbound -> regionMapImagesUnbound
    seaglass -> regionMapImagesSeaglass
    // Recharged Emerald is matched before the general Emerald branch.
    emerald && runningRechargedEmerald -> regionMapImagesRechargedEmerald
    emerald || tmt2 || eliteRedux -> regionMapImagesEmerald
    hns -> regionMapImagesHns
    lazarus -> regionMapImagesLazarus
    soulGold -> regionMapImagesSoulGold
    rogue -> regionMapImagesRogue
    glazed -> regionMapImagesGlazed
    imperium -> regionMapImagesImperium
    // v0.84 uses Emerald's images, in step with its sections placed by Emerald geometry; other
    // versions use the images matching the shifted FireRed placement.
    quetzal -> if (quetzalV084) regionMapImagesEmerald else regionMapImagesQuetzalOnMap
    rowe -> regionMapImagesRowe
    mariomon -> regionMapImagesMariomon
    orangeIslands || swordShield || gsChronicles || rhythm || oopsAllEevees || superDarkWorship || azoth -> emptyArray()
    // A hack with its own region map draws it from the ROM.
    frHack?.ownRegionMap == true -> emptyArray()
    // Reached only if the running hack lacks its own region map, since that check comes first.
    teamRocket -> if (teamRocketV3) regionMapImagesTeamRocketV3 else emptyArray()
    wishes -> regionMapImagesWishes
    ceruleum || recordKeepers || gen3Evolved || platinumEmerald || pisces -> emptyArray()
    hnsLegends -> regionMapImagesHnsLegends
    dreamstone -> regionMapImagesDreamstone
    monomyth -> regionMapImagesMonomyth
    else -> regionMapImages
  }

/**
 * Order matters: boundless precedes redux (true for Boundless too), and the DS hacks precede the
 * broader black, platinum and heartGold tests; unmatched games use "pokemon".
 */
val activeMonSpriteDir: String
  get() = when {
    unbound -> "pokemon-unbound"
    redBlue && gen1Gen2Graphics -> "gen1/red_gen2_graphics/pokemon"
    redBlue && gen1Shin -> "gen1/shin_red/pokemon"
    redBlue -> "gen1/red_blue/pokemon"
    pureRgb -> Gen1Art.pureIcons(activeGame)
    brown -> "gen1/brown/pokemon"
    greenJp -> "gen1/green/pokemon"
    yellowLegacy -> "gen1/yellow_legacy/pokemon"
    yellow && gen1Gen2Graphics -> "gen1/yellow_gen2_graphics/pokemon"
    yellow -> "gen1/yellow/pokemon"
    polished -> "gen2/polished_crystal/pokemon"
    boundless -> "nds/boundless/pokemon"
    redux -> "nds/redux/pokemon"
    black2 -> "nds/black2/pokemon"
    black -> "nds/black/pokemon"
    renegade -> "nds/renegade/pokemon"
    // Placed before platinum because dp also requires the PLATINUM kind.
    dp -> "nds/diamond/pokemon"
    battleRevolution -> "wii/pbr/faces"
    platinum -> "nds/platinum/pokemon"
    origin -> "nds/originhg/pokemon"
    heartfelt -> "nds/heartfelt/pokemon"
    heartGold -> "nds/heartgold/pokemon"
    prism -> "gen2/prism/pokemon"
    crystalClear -> "gen2/crystal_clear/pokemon"
    goldSilver -> "gen2/gold_silver/pokemon"
    crystalLegacy -> "gen2/crystal_legacy/pokemon"
    crystal -> "gen2/crystal/pokemon"
    else -> "pokemon"
  }

// Null where the game has no item icons to show.
val activeItemSpriteDir: String?
  get() = when {
    // Mystery Dungeon, the yellow family and the crystal family get no item icons.
    pmd -> null
    unbound -> "items-unbound"
    yellow -> null
    boundless -> "nds/boundless/items"
    redux -> "nds/redux/items"
    black2 -> "nds/black2/items"
    black -> "nds/black/items"
    origin -> "nds/originhg/items"
    heartfelt -> "nds/heartfelt/items"
    heartGold -> "nds/heartgold/items"
    renegade -> "nds/renegade/items"
    dp -> "nds/diamond/items"
    platinum -> "nds/platinum/items"
    crystal -> null
    // With no active native config the safe call yields null, null == 0L is false, and "items" is
    // returned; only a config whose itemIconTable is 0 turns icons off.
    !activeGame.isN3ds && !activeGame.isPcGame && activeNativeConfig?.itemIconTable == 0L -> null
    else -> "items"
  }

/**
 * An exhaustive `when` over the enum, so adding a GameKind without a name here stops compilation.
 */
fun GameKind.displayName(): String = when (this) {
  GameKind.FIRERED -> "FireRed"
  GameKind.EMERALD -> "Emerald"
  GameKind.UNBOUND -> "Pokémon Unbound"
  GameKind.GAIA -> "Pokémon Gaia"
  GameKind.RADICAL_RED -> "Pokémon Radical Red"
  GameKind.ODYSSEY -> "Pokémon Odyssey"
  GameKind.MERCURY -> "Pokémon Mercury"
  GameKind.HEART_AND_SOUL -> "Pokémon Heart and Soul"
  GameKind.LAZARUS -> "Pokémon Lazarus"
  GameKind.ROWE -> "Pokémon R.O.W.E."
  GameKind.EMERALD_ROGUE -> "Emerald Rogue"
  GameKind.AMETHYST -> "Pokémon Amethyst"
  GameKind.EMERALD_SEAGLASS -> "Emerald Seaglass"
  GameKind.CELIA -> "Celia's Stupid Romhack"
  GameKind.TMT2 -> "Too Many Types 2"
  GameKind.SOULGOLD -> "Pokémon SoulGold"
  GameKind.YELLOW -> "Pokémon Yellow"
  GameKind.RED -> "Pokémon Red"
  GameKind.BLUE -> "Pokémon Blue"
  GameKind.GLAZED -> "Pokémon Glazed"
  GameKind.IMPERIUM -> "Emerald Imperium"
  GameKind.QUETZAL -> "Pokémon Quetzal"
  GameKind.ORANGE_ISLANDS -> "Pokémon Orange Islands"
  GameKind.SWORD_SHIELD -> "Sword and Shield Ultimate Plus"
  GameKind.GS_CHRONICLES -> "Pokémon GS Chronicles"
  GameKind.RHYTHM -> "Pokémon Rhythm"
  GameKind.OOPS_ALL_EEVEES -> "Pokémon Oops All Eevees!"
  GameKind.SUPER_DARK_WORSHIP -> "Pokémon Super Dark Worship"
  GameKind.PISCES -> "Pokémon Pisces"
  GameKind.AZOTH -> "Pokémon Azoth"
  GameKind.ELITE_REDUX -> "Pokémon Elite Redux"
  GameKind.TEAM_ROCKET -> "Pokémon Team Rocket Edition: Dragonsden Version"
  GameKind.CRESTFALL -> "Pokémon Crestfall"
  GameKind.EXPANSION -> "ROM hack"
  GameKind.PETALBURG_DYNASTY -> "Pokémon Petalburg Dynasty"
  GameKind.WISHES -> "Pokémon Wishes of Tomorrow"
  GameKind.CERULEUM -> "Pokémon Ceruleum"
  GameKind.RECORDKEEPERS -> "Pokémon RecordKeepers"
  GameKind.GEN3_EVOLVED -> "Pokémon Generation 3 Evolved"
  GameKind.PLATINUM_EMERALD -> "Pokémon Platinum Emerald"
  GameKind.HNS_LEGENDS -> "Pokémon Heart and Soul Legends"
  GameKind.DREAMSTONE -> "Pokémon Dreamstone Mysteries"
  GameKind.MONOMYTH -> "Pokémon Monomyth"
  GameKind.RECHARGED_YELLOW -> "Pokémon Recharged Yellow"
  GameKind.MARIOMON -> "Super Mariomon"
  GameKind.CRYSTAL -> "Pokémon Crystal"
  GameKind.CRYSTAL_CLEAR -> "Pokémon Crystal Clear"
  GameKind.PRISM -> "Pokémon Prism"
  GameKind.POLISHED_CRYSTAL -> "Polished Crystal"
  GameKind.GOLD -> "Pokémon Gold"
  GameKind.SILVER -> "Pokémon Silver"
  GameKind.PLATINUM -> "Pokémon Platinum"
  GameKind.HEARTGOLD -> "Pokémon HeartGold"
  GameKind.SOULSILVER -> "Pokémon SoulSilver"
  GameKind.BLACK -> "Pokémon Black"
  GameKind.WHITE -> "Pokémon White"
  GameKind.BLACK2 -> "Pokémon Black 2"
  GameKind.WHITE2 -> "Pokémon White 2"
  GameKind.BROWN -> "Pokémon Brown"
  GameKind.GREEN_JP -> "Pokémon Green"
  GameKind.PURE_RED -> "Pokémon PureRed"
  GameKind.PURE_BLUE -> "Pokémon PureBlue"
  GameKind.YELLOW_LEGACY -> "Pokémon Yellow Legacy"
  GameKind.CRYSTAL_LEGACY -> "Pokémon Crystal Legacy"
  GameKind.POKEMON_X -> "Pokémon X"
  GameKind.POKEMON_Y -> "Pokémon Y"
  GameKind.POKEMON_OMEGA_RUBY -> "Pokémon Omega Ruby"
  GameKind.POKEMON_ALPHA_SAPPHIRE -> "Pokémon Alpha Sapphire"
  GameKind.POKEMON_SUN -> "Pokémon Sun"
  GameKind.POKEMON_MOON -> "Pokémon Moon"
  GameKind.ESSENTIALS -> "PC fan game"
  GameKind.PMD_RED -> "Mystery Dungeon: Red Rescue Team"
  GameKind.PMD_SKY -> "Mystery Dungeon: Explorers of Sky"
  GameKind.PMD_TIME -> "Mystery Dungeon: Explorers of Time"
  GameKind.PMD_DARKNESS -> "Mystery Dungeon: Explorers of Darkness"
}

// Hacks other than Unbound that share Unbound's type chart.
private val cfruTypes: Boolean
  get() = activeGame == GameKind.RADICAL_RED || activeGame == GameKind.AMETHYST || activeGame == GameKind.GAIA ||
    activeGame == GameKind.SWORD_SHIELD || activeGame == GameKind.GS_CHRONICLES ||
    activeGame == GameKind.RHYTHM || activeGame == GameKind.OOPS_ALL_EEVEES ||
    activeGame == GameKind.SUPER_DARK_WORSHIP || activeGame == GameKind.AZOTH

/**
 * Too Many Types 2 gives 76; every other game gives 255.
 */
val activeReverseType: Int get() = if (tmt2) 76 else 255
