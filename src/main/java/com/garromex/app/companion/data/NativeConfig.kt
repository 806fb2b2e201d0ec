package com.garromex.app.companion.data

/** Per-binary RAM/ROM addresses and layout settings used by the native reader. */
data class NativeConfig(
    val playerParty: Long,
    val playerPartyCount: Long,
    val battleMons: Long,
    val battlerPositions: Long,
    val battlersCount: Long,
    val battleTypeFlags: Long,
    val gMain: Long,
    val saveBlock1Ptr: Long,
    val saveBlock2Ptr: Long,
    val objectEvents: Long,
    val mapHeader: Long,
    val bagPockets: Long,
    val bagPocketCount: Int,
    val encryptionKeyOff: Long,
    val bagCapacity16: Boolean = false,
    val bagPocketOrder: List<Int> = FIRERED_BAG_POCKET_ORDER,
    // Icon tables
    val monIconTable: Long = 0,
    val monIconPaletteTable: Long = 0,
    val monIconPaletteIndices: Long = 0,
    val itemIconTable: Long = 0,
    val monIconStride: Int = 4,
    val monPalIdxStride: Int = 1,
    val monPalIdxMask: Int = 0xFF,
    val itemIconStride: Int = 8,
    val itemPalCompressed: Boolean = true,
    val extraItemIconTable: Long = 0,
    val monIconPalettes: Long = 0,
    val monIconPalStride: Int = 0,
    val monIconShinyOff: Long = 4,
    val extraItemFirst: Int = 0,
    val extraItemCount: Int = 0,
    val extraItemStride: Int = 8,
    val monStride: Int = 100,
    val hubNameOff: Long = -1,
    val speciesMask: Int = 0xFFFF, val moveMask: Int = 0xFFFF,
    val ppMask: Int = 0xFF, val heldItemMask: Int = 0xFFFF,
    // Battle-input hook targets
    val battlerControllerFuncs: Long = 0, val handleInputChooseAction: Long = 0,
    val handleInputChooseMove: Long = 0, val completeWhenChoseItem: Long = 0,
    val waitForMonSelection: Long = 0, val handleInputChooseTarget: Long = 0,
    val actionCursor: Long = 0, val moveCursor: Long = 0,
    val saveBlock1PosOff: Long = 0,
    val playerGenderOff: Long = 0x08,
    val moneyOff: Long = -1,
    // Struct layouts
    val battleMonLayout: BattleMonLayout = VANILLA_BATTLE_MON,
    val partyMonLayout: PartyMonLayout = VANILLA_PARTY_MON,
    val mapSecWide: Boolean = false,
    val mapTypeOff: Int = -1,
    val pokedex: PokedexTables? = null,
    val guideTables: GuideTables? = null,
    val itemDescs: ItemDescTable? = null,
    val movesInfoBase: Long = 0,
    val movesInfoStride: Int = 0,
    val eggSpecies: Int = 0,
    // Party menu and summary screen
    val partyMenu: Long = 0,
    val wildGate: Long = 0,
    val summaryScreen: Long = 0,
    val moveToLearn: Long = 0,
    val summaryModeOff: Long = 0x40BC,
    val summaryCurMonOff: Long = 0x40BE,
    val summaryNewMoveOff: Long = 0x40C4,
    val summarySelectMode: Int = 0x3,
    val summaryMainCb: Long = 0,
    val summaryFireRed: Boolean = false,
    val partyMenuStyleOff: Int = -1,
    val fieldItems: FieldItemFns? = null,
    val levelUpAll: LevelUpTables? = null,
    val enemyParty: Long = 0,
    val battlerPartyIndexes: Long = 0,
    val battleStructPtr: Long = 0,
    val monToSwitchIntoOff: Int = 0,
    val teraMaskOff: Int = -1,
    val teraTypeOff: Int = -1,
    val battleStructStatic: Boolean = false,
    val staticSaveBlocks: Boolean = false,
    val inBattleOff: Long = 0x439,
    val frameCounterOff: Long = 0x24,
    val trainerCard: TrainerCardSave? = null,
    val language: Char = 'E',
    val gameCode: String = "",
    val bag3: Bag3Layout? = null,
    val bag4: Bag4Layout? = null,
    val itemFlagsBag: ItemFlagsBag? = null,
    val packedBag: PackedBagLayout? = null,
    val altMapSecGroups: IntRange? = null,
    val maxMoney: Long = 999_999,
    val quetzalPlacesDefault: Int = -1,
    val quetzalV084: Boolean = false,
    val quetzalV1: Boolean = false,
    // Shiny threshold
    val shinyBelow: Int = 0,
    val monPalettes: Long = 0,
    val pokemonStoragePtr: Long = 0,
    val pcStorage: PcStorageLayout = VANILLA_PC_STORAGE,
    // PC storage mode the sampler stamps on retail builds (8); 0 when not set.
    val storageMode: Int = 0,
    val monIconPacked: Boolean = false,
    val missions: MissionTable? = null,
) {
    // Party mon layout with this config's shiny threshold applied when the layout has none.
    val monLayout: PartyMonLayout get() =
        if (shinyBelow > 0 && partyMonLayout.shinyBelow == 0) partyMonLayout.copy(shinyBelow = shinyBelow) else partyMonLayout

    // Absolute address of gMain's in-battle field.
    val gMainInBattle: Long get() = gMain + inBattleOff

    // Absolute address of gMain's frame counter.
    val gMainVblankCtr: Long get() = gMain + frameCounterOff

    // Icon-loader tables grouped for passing to the engine; shiny palettes only when a threshold is set.
    val iconTables: IconTables get() = IconTables(
        monIconTable, monIconPaletteTable, monIconPaletteIndices,
        itemIconTable, monIconStride, monPalIdxStride, monPalIdxMask,
        itemIconStride, itemPalCompressed, extraItemIconTable, extraItemFirst, extraItemCount, extraItemStride,
        monIconPalettes, monIconPalStride, monIconShinyOff,
        if (shinyBelow > 0) pokedex?.palettes ?: monPalettes else 0L,
        monIconPacked,
    )

    // True when the controller table and both input handlers are known.
    val hasBattleInputAddrs: Boolean get() =
        battlerControllerFuncs != 0L && handleInputChooseAction != 0L && handleInputChooseMove != 0L
}

/** SaveBlock1's address: the configured one for static save blocks, else the pointer read from it. */
fun saveBlock1(c: MemoryReader, cfg: NativeConfig): Long =
    if (cfg.staticSaveBlocks) cfg.saveBlock1Ptr else u32le(c.readCoreMemory(cfg.saveBlock1Ptr, 4), 0)

/** SaveBlock2's address: the configured one for static save blocks, else the pointer read from it. */
fun saveBlock2(c: MemoryReader, cfg: NativeConfig): Long =
    if (cfg.staticSaveBlocks) cfg.saveBlock2Ptr else u32le(c.readCoreMemory(cfg.saveBlock2Ptr, 4), 0)
