package com.garromex.app.companion.data

/**
 * movedTo returns null unless found holds every one of these names.
 */
private val CORE_GLOBALS = listOf(
    "playerParty", "playerPartyCount", "saveBlock1Ptr", "saveBlock2Ptr", "gMain", "mapHeader",
    "objectEvents", "bagPockets", "battleMons", "battlerPositions", "battlersCount", "battleTypeFlags",
)

/** Replaces each global [EngineSites] found with the found address; the others keep theirs. */
fun NativeConfig.withGlobals(found: Map<String, EngineSites.Found>) =
    copy(
        playerParty = found["playerParty"]?.address ?: playerParty,
        playerPartyCount = found["playerPartyCount"]?.address ?: playerPartyCount,
        saveBlock1Ptr = found["saveBlock1Ptr"]?.address ?: saveBlock1Ptr,
        saveBlock2Ptr = found["saveBlock2Ptr"]?.address ?: saveBlock2Ptr,
        gMain = found["gMain"]?.address ?: gMain,
        mapHeader = found["mapHeader"]?.address ?: mapHeader,
        objectEvents = found["objectEvents"]?.address ?: objectEvents,
        bagPockets = found["bagPockets"]?.address ?: bagPockets,
        battleMons = found["battleMons"]?.address ?: battleMons,
        battlerPositions = found["battlerPositions"]?.address ?: battlerPositions,
        battlersCount = found["battlersCount"]?.address ?: battlersCount,
        battleTypeFlags = found["battleTypeFlags"]?.address ?: battleTypeFlags,
        battleStructPtr = found["battleStructPtr"]?.address ?: battleStructPtr,
        partyMenu = found["partyMenu"]?.address ?: partyMenu,
        enemyParty = found["enemyParty"]?.address ?: enemyParty,
        battlerPartyIndexes = found["battlerPartyIndexes"]?.address ?: battlerPartyIndexes,
        battlerControllerFuncs = found["battlerControllerFuncs"]?.address ?: battlerControllerFuncs,
        moveCursor = found["moveCursor"]?.address ?: moveCursor,
        actionCursor = found["actionCursor"]?.address ?: actionCursor,
        pokemonStoragePtr = found["pokemonStoragePtr"]?.address ?: pokemonStoragePtr,
    )

/** The global addresses a config carries, by name. */
fun NativeConfig.globals() = mapOf(
    "actionCursor" to actionCursor,
    "bagPockets" to bagPockets,
    "battleMons" to battleMons,
    "battleStructPtr" to battleStructPtr,
    "battleTypeFlags" to battleTypeFlags,
    "battlerControllerFuncs" to battlerControllerFuncs,
    "battlerPartyIndexes" to battlerPartyIndexes,
    "battlerPositions" to battlerPositions,
    "battlersCount" to battlersCount,
    "enemyParty" to enemyParty,
    "gMain" to gMain,
    "mapHeader" to mapHeader,
    "moveCursor" to moveCursor,
    "objectEvents" to objectEvents,
    "partyMenu" to partyMenu,
    "playerParty" to playerParty,
    "playerPartyCount" to playerPartyCount,
    "pokemonStoragePtr" to pokemonStoragePtr,
    "saveBlock1Ptr" to saveBlock1Ptr,
    "saveBlock2Ptr" to saveBlock2Ptr,
)

/**
 * The config with its globals moved to the addresses in [found] (keyed by the names [globals] uses),
 * when some global the config records was found at a different address.
 *
 * Returns null for configs with static save blocks or a special bag layout, when no recorded global
 * moved, or when any core global is missing from [found]. Globals missing from [found] become 0.
 */
fun NativeConfig.movedTo(found: Map<String, Long>): NativeConfig? {
    // Configs with static save blocks or any of these bag layouts are never relocated.
    if (staticSaveBlocks || bag3 != null || bag4 != null || itemFlagsBag != null || packedBag != null) return null

    // Keys must match the names EngineSites reports. A found name absent here reads as null and
    // never counts as moved.
    val current = globals()
    // Only a global the config records (non-zero) and that was found elsewhere counts as moved.
    val moved = found.any { (key, address) -> (current[key] ?: 0L) != 0L && current[key] != address }
    // For example, a recorded 0x02024284 found at 0x02024290 counts as moved. A config value of 0
    // never counts.
    if (!moved) return null
    // This is checked after moved, so one relocated global is not enough without every core
    // global.
    if (CORE_GLOBALS.any { it !in found }) return null

    // Unlike withGlobals, a global missing from found becomes 0 here instead of keeping the
    // config's address.
    return copy(
        playerParty = found["playerParty"] ?: 0L,
        playerPartyCount = found["playerPartyCount"] ?: 0L,
        saveBlock1Ptr = found["saveBlock1Ptr"] ?: 0L,
        saveBlock2Ptr = found["saveBlock2Ptr"] ?: 0L,
        gMain = found["gMain"] ?: 0L,
        mapHeader = found["mapHeader"] ?: 0L,
        objectEvents = found["objectEvents"] ?: 0L,
        bagPockets = found["bagPockets"] ?: 0L,
        battleMons = found["battleMons"] ?: 0L,
        battlerPositions = found["battlerPositions"] ?: 0L,
        battlersCount = found["battlersCount"] ?: 0L,
        battleTypeFlags = found["battleTypeFlags"] ?: 0L,
        enemyParty = found["enemyParty"] ?: 0L,
        battlerPartyIndexes = found["battlerPartyIndexes"] ?: 0L,
        battleStructPtr = found["battleStructPtr"] ?: 0L,
        battlerControllerFuncs = found["battlerControllerFuncs"] ?: 0L,
        moveCursor = found["moveCursor"] ?: 0L,
        actionCursor = found["actionCursor"] ?: 0L,
        partyMenu = found["partyMenu"] ?: 0L,
        pokemonStoragePtr = found["pokemonStoragePtr"] ?: 0L,
    )
}

/**
 * Each global [EngineSites] recovers, with the site hashes (8 hex digits each, packed) that vote for it.
 * The tree holds no site hashes, so nothing is recovered.
 */
internal val ENGINE_SITES: List<Pair<String, List<String>>> = emptyList()
