/*
 * Turns a kit's config table into a NativeConfig, and lets a kit copy single fields out of a stock
 * config by name. kitBuildNativeConfig works in two passes: it first builds a config from the
 * fields that have no default, then copies it with every other field read from the table over a
 * fallback config. kitConfigField is the by-name lookup for `{ from = config, field = ... }`, and
 * kitItemDescsRef turns down every `{ ref = ... }` name for item descriptions. A field added to
 * NativeConfig needs an entry in both the copy and the when. If it is left out of the copy, it
 * keeps the constructor default even when a base sets it.
 */
package com.garromex.app.companion.data

/**
 * A kit's `[config]` table read into a [NativeConfig] over [base]: every field the table sets,
 * the base's value for the rest, or the config's own default when there is no base. A field
 * with no default must then be set ([kitRequired]). Names given as `{ ref = ... }` have no
 * table to look them up in, so they are refused as unknown ([KitNode.ref] with no refs).
 */
fun kitBuildNativeConfig(node: KitNode, base: NativeConfig?): NativeConfig {
    // These fields are passed to the constructor, not set in the copy, because the config has no
    // default for them. Each is read with the base's value as the fallback and null as the last
    // resort, so kitRequired gets null only when neither the table nor the base sets the field.
    // The name is passed along so the missing field can be reported.
    val required = NativeConfig(
        playerParty = kitRequired(node.long_<Long?>("playerParty", base?.playerParty, null), "playerParty"),
        playerPartyCount = kitRequired(node.long_<Long?>("playerPartyCount", base?.playerPartyCount, null), "playerPartyCount"),
        battleMons = kitRequired(node.long_<Long?>("battleMons", base?.battleMons, null), "battleMons"),
        battlerPositions = kitRequired(node.long_<Long?>("battlerPositions", base?.battlerPositions, null), "battlerPositions"),
        battlersCount = kitRequired(node.long_<Long?>("battlersCount", base?.battlersCount, null), "battlersCount"),
        battleTypeFlags = kitRequired(node.long_<Long?>("battleTypeFlags", base?.battleTypeFlags, null), "battleTypeFlags"),
        gMain = kitRequired(node.long_<Long?>("gMain", base?.gMain, null), "gMain"),
        saveBlock1Ptr = kitRequired(node.long_<Long?>("saveBlock1Ptr", base?.saveBlock1Ptr, null), "saveBlock1Ptr"),
        saveBlock2Ptr = kitRequired(node.long_<Long?>("saveBlock2Ptr", base?.saveBlock2Ptr, null), "saveBlock2Ptr"),
        objectEvents = kitRequired(node.long_<Long?>("objectEvents", base?.objectEvents, null), "objectEvents"),
        mapHeader = kitRequired(node.long_<Long?>("mapHeader", base?.mapHeader, null), "mapHeader"),
        bagPockets = kitRequired(node.long_<Long?>("bagPockets", base?.bagPockets, null), "bagPockets"),
        bagPocketCount = kitRequired(node.int_<Int?>("bagPocketCount", base?.bagPocketCount, null), "bagPocketCount"),
        encryptionKeyOff = kitRequired(node.long_<Long?>("encryptionKeyOff", base?.encryptionKeyOff, null), "encryptionKeyOff"),
    )
    // The defaults of every other field: the base's, else the config's own.
    val d = base ?: required
    // The copy keeps the required fields and reads each other field from the table, falling back
    // to d. With a base, a table that leaves out moneyOff keeps base.moneyOff. With no base, d is
    // the config just built, whose remaining fields hold the constructor defaults, so a table with
    // no monStride ends up with the default monStride.
    return required.copy(
        bagCapacity16 = node.bool("bagCapacity16", d.bagCapacity16, null),
        bagPocketOrder = node.intList("bagPocketOrder", d.bagPocketOrder, null),
        monIconTable = node.long_("monIconTable", d.monIconTable, null),
        monIconPaletteTable = node.long_("monIconPaletteTable", d.monIconPaletteTable, null),
        monIconPaletteIndices = node.long_("monIconPaletteIndices", d.monIconPaletteIndices, null),
        itemIconTable = node.long_("itemIconTable", d.itemIconTable, null),
        monIconStride = node.int_("monIconStride", d.monIconStride, null),
        monPalIdxStride = node.int_("monPalIdxStride", d.monPalIdxStride, null),
        monPalIdxMask = node.int_("monPalIdxMask", d.monPalIdxMask, null),
        itemIconStride = node.int_("itemIconStride", d.itemIconStride, null),
        itemPalCompressed = node.bool("itemPalCompressed", d.itemPalCompressed, null),
        extraItemIconTable = node.long_("extraItemIconTable", d.extraItemIconTable, null),
        monIconPalettes = node.long_("monIconPalettes", d.monIconPalettes, null),
        monIconPalStride = node.int_("monIconPalStride", d.monIconPalStride, null),
        monIconShinyOff = node.long_("monIconShinyOff", d.monIconShinyOff, null),
        extraItemFirst = node.int_("extraItemFirst", d.extraItemFirst, null),
        extraItemCount = node.int_("extraItemCount", d.extraItemCount, null),
        extraItemStride = node.int_("extraItemStride", d.extraItemStride, null),
        monStride = node.int_("monStride", d.monStride, null),
        hubNameOff = node.long_("hubNameOff", d.hubNameOff, null),
        speciesMask = node.int_("speciesMask", d.speciesMask, null),
        moveMask = node.int_("moveMask", d.moveMask, null),
        ppMask = node.int_("ppMask", d.ppMask, null),
        heldItemMask = node.int_("heldItemMask", d.heldItemMask, null),
        battlerControllerFuncs = node.long_("battlerControllerFuncs", d.battlerControllerFuncs, null),
        handleInputChooseAction = node.long_("handleInputChooseAction", d.handleInputChooseAction, null),
        handleInputChooseMove = node.long_("handleInputChooseMove", d.handleInputChooseMove, null),
        completeWhenChoseItem = node.long_("completeWhenChoseItem", d.completeWhenChoseItem, null),
        waitForMonSelection = node.long_("waitForMonSelection", d.waitForMonSelection, null),
        handleInputChooseTarget = node.long_("handleInputChooseTarget", d.handleInputChooseTarget, null),
        actionCursor = node.long_("actionCursor", d.actionCursor, null),
        moveCursor = node.long_("moveCursor", d.moveCursor, null),
        saveBlock1PosOff = node.long_("saveBlock1PosOff", d.saveBlock1PosOff, null),
        playerGenderOff = node.long_("playerGenderOff", d.playerGenderOff, null),
        moneyOff = node.long_("moneyOff", d.moneyOff, null),
        battleMonLayout = node.ref("battleMonLayout", d.battleMonLayout, false, null),
        partyMonLayout = node.ref("partyMonLayout", d.partyMonLayout, false, null),
        mapSecWide = node.bool("mapSecWide", d.mapSecWide, null),
        mapTypeOff = node.int_("mapTypeOff", d.mapTypeOff, null),
        pokedex = node.ref("pokedex", d.pokedex, true, null),
        guideTables = node.ref("guideTables", d.guideTables, true, null),
        itemDescs = node.itemDescsOrNull("itemDescs", d.itemDescs, null),
        movesInfoBase = node.long_("movesInfoBase", d.movesInfoBase, null),
        movesInfoStride = node.int_("movesInfoStride", d.movesInfoStride, null),
        eggSpecies = node.int_("eggSpecies", d.eggSpecies, null),
        partyMenu = node.long_("partyMenu", d.partyMenu, null),
        wildGate = node.long_("wildGate", d.wildGate, null),
        summaryScreen = node.long_("summaryScreen", d.summaryScreen, null),
        moveToLearn = node.long_("moveToLearn", d.moveToLearn, null),
        summaryModeOff = node.long_("summaryModeOff", d.summaryModeOff, null),
        summaryCurMonOff = node.long_("summaryCurMonOff", d.summaryCurMonOff, null),
        summaryNewMoveOff = node.long_("summaryNewMoveOff", d.summaryNewMoveOff, null),
        summarySelectMode = node.int_("summarySelectMode", d.summarySelectMode, null),
        summaryMainCb = node.long_("summaryMainCb", d.summaryMainCb, null),
        summaryFireRed = node.bool("summaryFireRed", d.summaryFireRed, null),
        partyMenuStyleOff = node.int_("partyMenuStyleOff", d.partyMenuStyleOff, null),
        fieldItems = node.ref("fieldItems", d.fieldItems, true, null),
        levelUpAll = node.ref("levelUpAll", d.levelUpAll, true, null),
        enemyParty = node.long_("enemyParty", d.enemyParty, null),
        battlerPartyIndexes = node.long_("battlerPartyIndexes", d.battlerPartyIndexes, null),
        battleStructPtr = node.long_("battleStructPtr", d.battleStructPtr, null),
        monToSwitchIntoOff = node.int_("monToSwitchIntoOff", d.monToSwitchIntoOff, null),
        teraMaskOff = node.int_("teraMaskOff", d.teraMaskOff, null),
        teraTypeOff = node.int_("teraTypeOff", d.teraTypeOff, null),
        battleStructStatic = node.bool("battleStructStatic", d.battleStructStatic, null),
        staticSaveBlocks = node.bool("staticSaveBlocks", d.staticSaveBlocks, null),
        inBattleOff = node.long_("inBattleOff", d.inBattleOff, null),
        frameCounterOff = node.long_("frameCounterOff", d.frameCounterOff, null),
        trainerCard = node.ref("trainerCard", d.trainerCard, true, null),
        language = node.char_("language", d.language, null),
        gameCode = node.string("gameCode", d.gameCode, null),
        bag3 = node.ref("bag3", d.bag3, true, null),
        bag4 = node.ref("bag4", d.bag4, true, null),
        itemFlagsBag = node.ref("itemFlagsBag", d.itemFlagsBag, true, null),
        packedBag = node.ref("packedBag", d.packedBag, true, null),
        altMapSecGroups = node.intRangeOrNull("altMapSecGroups", d.altMapSecGroups, null),
        maxMoney = node.long_("maxMoney", d.maxMoney, null),
        quetzalPlacesDefault = node.int_("quetzalPlacesDefault", d.quetzalPlacesDefault, null),
        quetzalV084 = node.bool("quetzalV084", d.quetzalV084, null),
        quetzalV1 = node.bool("quetzalV1", d.quetzalV1, null),
        shinyBelow = node.int_("shinyBelow", d.shinyBelow, null),
        monPalettes = node.long_("monPalettes", d.monPalettes, null),
        pokemonStoragePtr = node.long_("pokemonStoragePtr", d.pokemonStoragePtr, null),
        pcStorage = node.ref("pcStorage", d.pcStorage, false, null),
        monIconPacked = node.bool("monIconPacked", d.monIconPacked, null),
        missions = node.ref("missions", d.missions, true, null),
    )
}

/** One field of a stock config by its name, for a kit's `{ from = config, field = ... }`. */
internal fun kitConfigField(config: NativeConfig, field: String): Any? = when (field) {
    "playerParty" -> config.playerParty
    "playerPartyCount" -> config.playerPartyCount
    "battleMons" -> config.battleMons
    "battlerPositions" -> config.battlerPositions
    "battlersCount" -> config.battlersCount
    "battleTypeFlags" -> config.battleTypeFlags
    "gMain" -> config.gMain
    "saveBlock1Ptr" -> config.saveBlock1Ptr
    "saveBlock2Ptr" -> config.saveBlock2Ptr
    "objectEvents" -> config.objectEvents
    "mapHeader" -> config.mapHeader
    "bagPockets" -> config.bagPockets
    "bagPocketCount" -> config.bagPocketCount
    "encryptionKeyOff" -> config.encryptionKeyOff
    "bagCapacity16" -> config.bagCapacity16
    "bagPocketOrder" -> config.bagPocketOrder
    "monIconTable" -> config.monIconTable
    "monIconPaletteTable" -> config.monIconPaletteTable
    "monIconPaletteIndices" -> config.monIconPaletteIndices
    "itemIconTable" -> config.itemIconTable
    "monIconStride" -> config.monIconStride
    "monPalIdxStride" -> config.monPalIdxStride
    "monPalIdxMask" -> config.monPalIdxMask
    "itemIconStride" -> config.itemIconStride
    "itemPalCompressed" -> config.itemPalCompressed
    "extraItemIconTable" -> config.extraItemIconTable
    "monIconPalettes" -> config.monIconPalettes
    "monIconPalStride" -> config.monIconPalStride
    "monIconShinyOff" -> config.monIconShinyOff
    "extraItemFirst" -> config.extraItemFirst
    "extraItemCount" -> config.extraItemCount
    "extraItemStride" -> config.extraItemStride
    "monStride" -> config.monStride
    "hubNameOff" -> config.hubNameOff
    "speciesMask" -> config.speciesMask
    "moveMask" -> config.moveMask
    "ppMask" -> config.ppMask
    "heldItemMask" -> config.heldItemMask
    "battlerControllerFuncs" -> config.battlerControllerFuncs
    "handleInputChooseAction" -> config.handleInputChooseAction
    "handleInputChooseMove" -> config.handleInputChooseMove
    "completeWhenChoseItem" -> config.completeWhenChoseItem
    "waitForMonSelection" -> config.waitForMonSelection
    "handleInputChooseTarget" -> config.handleInputChooseTarget
    "actionCursor" -> config.actionCursor
    "moveCursor" -> config.moveCursor
    "saveBlock1PosOff" -> config.saveBlock1PosOff
    "playerGenderOff" -> config.playerGenderOff
    "moneyOff" -> config.moneyOff
    "battleMonLayout" -> config.battleMonLayout
    "partyMonLayout" -> config.partyMonLayout
    "mapSecWide" -> config.mapSecWide
    "mapTypeOff" -> config.mapTypeOff
    "pokedex" -> config.pokedex
    "guideTables" -> config.guideTables
    "itemDescs" -> config.itemDescs
    "movesInfoBase" -> config.movesInfoBase
    "movesInfoStride" -> config.movesInfoStride
    "eggSpecies" -> config.eggSpecies
    "partyMenu" -> config.partyMenu
    "wildGate" -> config.wildGate
    "summaryScreen" -> config.summaryScreen
    "moveToLearn" -> config.moveToLearn
    "summaryModeOff" -> config.summaryModeOff
    "summaryCurMonOff" -> config.summaryCurMonOff
    "summaryNewMoveOff" -> config.summaryNewMoveOff
    "summarySelectMode" -> config.summarySelectMode
    "summaryMainCb" -> config.summaryMainCb
    "summaryFireRed" -> config.summaryFireRed
    "partyMenuStyleOff" -> config.partyMenuStyleOff
    "fieldItems" -> config.fieldItems
    "levelUpAll" -> config.levelUpAll
    "enemyParty" -> config.enemyParty
    "battlerPartyIndexes" -> config.battlerPartyIndexes
    "battleStructPtr" -> config.battleStructPtr
    "monToSwitchIntoOff" -> config.monToSwitchIntoOff
    "teraMaskOff" -> config.teraMaskOff
    "teraTypeOff" -> config.teraTypeOff
    "battleStructStatic" -> config.battleStructStatic
    "staticSaveBlocks" -> config.staticSaveBlocks
    "inBattleOff" -> config.inBattleOff
    "frameCounterOff" -> config.frameCounterOff
    "trainerCard" -> config.trainerCard
    "language" -> config.language
    "gameCode" -> config.gameCode
    "bag3" -> config.bag3
    "bag4" -> config.bag4
    "itemFlagsBag" -> config.itemFlagsBag
    "packedBag" -> config.packedBag
    "altMapSecGroups" -> config.altMapSecGroups
    "maxMoney" -> config.maxMoney
    "quetzalPlacesDefault" -> config.quetzalPlacesDefault
    "quetzalV084" -> config.quetzalV084
    "quetzalV1" -> config.quetzalV1
    "shinyBelow" -> config.shinyBelow
    "monPalettes" -> config.monPalettes
    "pokemonStoragePtr" -> config.pokemonStoragePtr
    "pcStorage" -> config.pcStorage
    "monIconPacked" -> config.monIconPacked
    "missions" -> config.missions
    else -> kitUnknown("field", field)
}

/**
 * The compiled-in item description offsets a kit may name with `{ ref = ... }`. The tree holds
 * no such table, so every name is one the app has no value for.
 */
internal fun kitItemDescsRef(ref: String): Long = kitUnknown("ref", ref)
