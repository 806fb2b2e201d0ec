/*
 * Turns a Hasep build's resolved symbols into config, field-item, flash, flight and wide-screen
 * settings, and holds Arceus-style stat math. Each builder copies a Heart & Soul template and
 * swaps in addresses from a HasepSymbols set, using has() to decide whether optional parts are
 * filled. Most builders also take a read(address, length) callback. Their codeCrcs are taken from
 * the first 32 bytes of each swapped-in function after the copy, so the checksums match the new
 * addresses. hasepArceusFormulasOn reads one option byte through the save-block pointer, and
 * hasepArceusStats computes six stats from base stats, IVs, EVs, nature and level.
 */
package com.garromex.app.companion.data

/**
 * The constants below, except WIDE_OBJ_GFX_COUNT, are byte offsets added to symbol addresses:
 * SPECIES_ICON_* go on gSpeciesInfo, ITEM_* on gItemsInfo, PARTY_MENU_SLOT_ID on gPartyMenu and
 * BATTLE_STRUCT_MON_TO_SWITCH_INTO is stored as monToSwitchIntoOff. WIDE_OBJ_GFX_COUNT is an index
 * into the wide-screen row.
 */
private const val BATTLE_STRUCT_MON_TO_SWITCH_INTO = 229
private const val BOX_MON_SHINY_MODIFIER = 31
const val HNS_WIDE_CRC = 24196360
private const val ITEM_HOLD_EFFECT_PARAM = 29
private const val ITEM_ICON_PIC = 36
private const val ITEM_NAME = 20
private const val PARTY_MENU_SLOT_ID = 9
private const val SPECIES_ICON_PAL_INDEX = 142
private const val SPECIES_ICON_SPRITE = 108
private const val WIDE_OBJ_GFX_COUNT = 30

@Volatile var runningHasep: HasepSymbols? = null

/**
 * Heart & Soul's Pokédex tables, the base of every Hasep build's. Like the NATIVE_* configs their
 * values are not in the tree: lateinit and never assigned here, so reading it throws.
 */
internal lateinit var POKEDEX_HEART_AND_SOUL: PokedexTables

/**
 * Built on first access. With Map plus, right-hand entries win on duplicate keys, so ids 901 to
 * 903 replace any Heart & Soul names under the same ids.
 */
val itemNamesHasep: Map<Int, String> by lazy {
    itemNamesHns + mapOf(901 to "SHINY GENOME", 902 to "CANDY JAR", 903 to "TcloneR")
}

// Every symbol the flight hooks need; flight is left off unless all of them resolve.
private val FLIGHT_SYMBOLS = listOf(
    "gObjectEvents", "gPlayerAvatar", "gSprites", "gBackupMapLayout", "sMapConnectionFlags",
    "gSaveBlock1Ptr", "gSaveBlock2Ptr", "gMain", "CB2_Overworld", "sLockFieldControls", "gPaletteFade",
    "LockPlayerFieldControls", "UnlockPlayerFieldControls", "CreateSprite", "DestroySprite",
    "StartSpriteAnim", "SpriteCallbackDummy", "gFieldEffectObjectTemplate_Bird",
    "LoadPlayerObjectEventPalette", "MapGridGetMetatileBehaviorAt", "MapGridGetCollisionAt",
    "MapGridGetElevationAt", "GetObjectEventIdByPosition", "PlaySE", "gSpriteCoordOffsetX",
    "gSpriteCoordOffsetY", "gMapHeader", "CurrentMapDrawMetatileAt", "DrawWholeMapView", "gMapGroups",
    "MAP_GROUP_COUNT", "MAP_GROUPS_COUNT", "sHealLocations", "HEAL_LOCATION_SIZE", "HEAL_LOCATION_COUNT",
    "RemoveFollowingPokemon", "UpdateFollowingPokemon", "gHasepAppScratch",
)

// Heart & Soul's wide-screen row; the leading slots are replaced by the symbols below.
private val HNS_WIDE_ROW = intArrayOf(
    50344044, 33561868, 154006948, 50348504, 50334684, 33560564, 33793892, 33792734, 33792736, 33792668,
    50355160, 50339805, 139511540, 139474608, 139460440, 0, 139461472, 0, 12308, 16, 1023, 640, 12, 0, 0,
    65535, 0, 448533388, 4, 1, 548, 0, 0, 0, 0, 0,
)

// Index-aligned with HNS_WIDE_ROW; a null slot keeps the Heart & Soul value.
private val WIDE_SYMBOLS: List<String?> = listOf(
    "gBackupMapLayout", "gMapHeader", "gMapGroups", "gSaveBlock1Ptr", "sFieldCameraOffset", "gObjectEvents",
    "gSprites", "gSpriteCoordOffsetX", "gSpriteCoordOffsetY", "sSpriteOrder", "gMain", "sLockFieldControls",
    "gObjectEventGraphicsInfoPointers", "sObjectEventSpritePalettes", "gInitialMovementTypeFacingDirections",
    null, "sElevationToPriority",
)

/**
 * Indexed by arceusEffortLevel's result, which is capped at 10, the last of these 11 slots.
 */
private val ARCEUS_EFFORT_MULTIPLIERS = intArrayOf(0, 2, 3, 4, 7, 8, 9, 14, 15, 16, 25)

// CRC of the first 32 bytes of a function, with the Thumb bit cleared from its address.
private fun crc(read: (Long, Int) -> ByteArray, fn: Long): Long = crc32(read(fn and 1L.inv(), 32))

/**
 * Builds the main config in two passes: one copy of NATIVE_HEART_AND_SOUL with this build's
 * addresses, then a second copy that turns on enemy-party and shiny reading only when the build
 * exports both gEnemyParty and SHINY_ODDS.
 */
fun hasepConfig(s: HasepSymbols, read: (Long, Int) -> ByteArray): NativeConfig {
    val species = s.get("gSpeciesInfo")
    val items = s.get("gItemsInfo")
    // Fields not named here keep their Heart & Soul values. Table fields such as monIconTable are
    // the address of a field inside the first gSpeciesInfo or gItemsInfo entry, found by adding
    // the offset constants.
    var config = NATIVE_HEART_AND_SOUL.copy(
        playerParty = s.get("gPlayerParty"),
        playerPartyCount = s.get("gPlayerPartyCount"),
        battleMons = s.get("gBattleMons"),
        battlerPositions = s.get("gBattlerPositions"),
        battlersCount = s.get("gBattlersCount"),
        battleTypeFlags = s.get("gBattleTypeFlags"),
        gMain = s.get("gMain"),
        saveBlock1Ptr = s.get("gSaveBlock1Ptr"),
        saveBlock2Ptr = s.get("gSaveBlock2Ptr"),
        objectEvents = s.get("gObjectEvents"),
        mapHeader = s.get("gMapHeader"),
        bagPockets = s.get("gBagPockets"),
        itemDescs = NATIVE_HEART_AND_SOUL.itemDescs?.copy(base = items + ITEM_NAME),
        monIconTable = species + SPECIES_ICON_SPRITE,
        monIconPaletteTable = s.get("gMonIconPaletteTable"),
        monIconPaletteIndices = species + SPECIES_ICON_PAL_INDEX,
        itemIconTable = items + ITEM_ICON_PIC,
        battlerControllerFuncs = s.get("gBattlerControllerFuncs"),
        handleInputChooseAction = s.get("HandleInputChooseAction"),
        handleInputChooseMove = s.get("HandleInputChooseMove"),
        completeWhenChoseItem = s.get("CompleteWhenChoseItem"),
        waitForMonSelection = s.get("WaitForMonSelection"),
        handleInputChooseTarget = s.get("HandleInputChooseTarget"),
        actionCursor = s.get("gActionSelectionCursor"),
        moveCursor = s.get("gMoveSelectionCursor"),
        partyMenu = s.get("gPartyMenu"),
        pokedex = POKEDEX_HEART_AND_SOUL.copy(
            speciesInfo = species,
            abilityNames = s.get("gAbilitiesInfo"),
            regionalOrder = s.get("sJohtoToNationalOrder"),
        ),
        guideTables = GUIDE_TABLES_HEART_AND_SOUL.copy(
            trainers = s.get("gTrainers[DIFFICULTY_NORMAL]"),
            wildHeaders = s.get("gWildMonHeaders"),
            mapGroups = s.get("gMapGroups"),
            timeOfDayWild = if (s.has("gLocalTime")) {
                // The hour is read 2 bytes past gLocalTime. A build without gLocalTime gets null
                // here instead of a time-of-day table.
                TimeOfDayWild.HEART_AND_SOUL.copy(hourAddr = s.get("gLocalTime") + 2)
            } else {
                null
            },
        ),
        pokemonStoragePtr = 0L,
        fieldItems = hasepFieldItems(s, read),
        enemyParty = 0L,
        battlerPartyIndexes = 0L,
    )
    // Without both symbols, enemyParty and battlerPartyIndexes stay 0 from the first pass and the
    // template's shiny settings are kept.
    if (s.has("gEnemyParty") && s.has("SHINY_ODDS")) {
        config = config.copy(
            partyMonLayout = config.partyMonLayout.copy(shinyModifier = BOX_MON_SHINY_MODIFIER),
            enemyParty = s.get("gEnemyParty"),
            battlerPartyIndexes = s.get("gBattlerPartyIndexes"),
            battleStructPtr = s.get("gBattleStruct"),
            monToSwitchIntoOff = BATTLE_STRUCT_MON_TO_SWITCH_INTO,
            shinyBelow = s.get("SHINY_ODDS").toInt(),
        )
    }
    return config
}

/**
 * Swaps this build's field functions, party, PC, fly and flight hooks into
 * FIELD_ITEMS_HEART_AND_SOUL. Each function list is CRC-checked in the same order it is assigned.
 */
fun hasepFieldItems(s: HasepSymbols, read: (Long, Int) -> ByteArray): FieldItemFns {
    val base = FIELD_ITEMS_HEART_AND_SOUL
    val scratch = s.get("gHasepAppScratch")
    // Positions matter: indexes 0 to 4 become varGet, varSet, checkBagHasItem, removeBagItem and
    // fieldControlsLocked below, and codeCrcs follows this order.
    val fieldFns = listOf("VarGet", "VarSet", "CheckBagHasItem", "RemoveBagItem", "ArePlayerFieldControlsLocked")
        .map { s.code(it) }
    // Indexes 0, 1 and 2 become getMonData, setMonData and addBagItem, and their CRCs are listed
    // in that order.
    val monFns = listOf("GetMonData3", "SetMonData", "AddBagItem").map { s.code(it) }
    // The safe call keeps party null when the template has none. Otherwise the template's item
    // effect, patch sites and HP/EV items are cleared.
    val party = base.party?.copy(
        getMonData = monFns[0],
        setMonData = monFns[1],
        itemEffect = 0L,
        addBagItem = monFns[2],
        party = s.get("gPlayerParty"),
        partyCount = s.get("gPlayerPartyCount"),
        scratch = scratch,
        monFieldShift = 0,
        patchSites = emptySet(),
        codeCrcs = monFns.map { crc(read, it) },
        hpEvItems = emptySet(),
    )
    // The PC script sits 4 bytes into gHasepAppScratch, the same area handed to party as scratch.
    val pc = base.pc?.copy(
        setupScript = s.code("ScriptContext_SetupScript"),
        specials = s.get("gSpecials"),
        pcFn = s.get("ShowPokemonStorageSystemPC"),
        codeCrcs = listOf(
            crc(read, s.get("ScriptContext_SetupScript")),
            crc(read, s.get("ShowPokemonStorageSystemPC")),
        ),
        script = scratch + 4,
    )
    // The copy is done twice because functions is read from the copied object. Hashing before the
    // swap would checksum the template's addresses.
    val fly = base.fly?.let { fly ->
        val withFns = fly.copy(
            healWarp = fly.healWarp?.copy(
                toHealLocation = s.code("SetWarpDestinationToHealLocation"),
                toMapWarp = s.code("SetWarpDestinationToMapWarp"),
                returnToField = s.code("ReturnToFieldFromFlyMapSelect"),
                saveBlock2Ptr = s.get("gSaveBlock2Ptr"),
            ),
            flagGet = s.code("IsFieldMoveUnlocked_Fly"),
            setUpFieldMoveFly = s.code("SetUpFieldMove_Fly"),
            getMapsecType = s.code("GetMapsecType"),
            fadeScreen = s.code("FadeScreen"),
            lockControls = s.code("LockPlayerFieldControls"),
            unlockControls = s.code("UnlockPlayerFieldControls"),
            partyMenuSlotId = s.get("gPartyMenu") + PARTY_MENU_SLOT_ID,
            destinations = s.get("sMapHealLocations"),
            codeCrcs = emptyList(),
        )
        withFns.copy(codeCrcs = withFns.functions.map { crc(read, it) })
    }
    // Unlike the repel items and lure bit below, the step variable has no template fallback.
    val repelStepVar = s.get("VAR_REPEL_STEP_COUNT").toInt()
    // When ITEM_REPEL is present, all three repel ids come from the build and any duplicate ids
    // collapse in the set. Otherwise the template's set is used.
    val repelItems = if (s.has("ITEM_REPEL")) {
        setOf(s.get("ITEM_REPEL"), s.get("ITEM_SUPER_REPEL"), s.get("ITEM_MAX_REPEL")).map { it.toInt() }.toSet()
    } else {
        base.repelItems
    }
    val repelLureBit = if (s.has("REPEL_LURE_MASK")) s.get("REPEL_LURE_MASK").toInt() else base.repelLureBit
    return base.copy(
        varGet = fieldFns[0],
        varSet = fieldFns[1],
        checkBagHasItem = fieldFns[2],
        removeBagItem = fieldFns[3],
        fieldControlsLocked = fieldFns[4],
        repelVar = repelStepVar,
        items = s.get("gItemsInfo"),
        codeCrcs = fieldFns.map { crc(read, it) },
        party = party,
        fly = fly,
        flight = hasepFlight(s, read),
        paramOff = ITEM_HOLD_EFFECT_PARAM,
        pc = pc,
        repelItems = repelItems,
        repelLureBit = repelLureBit,
    )
}

/**
 * Fills the flash hooks from the build, then hashes every function in the filled copy.
 */
fun hasepFlash(s: HasepSymbols, read: (Long, Int) -> ByteArray): FlashFns {
    val fns = FLASH_HEART_AND_SOUL.copy(
        flagGet = s.code("FlagGet"),
        litFlag = s.get("FLAG_SYS_USE_FLASH").toInt(),
        setUpFieldMoveFlash = s.code("SetUpFieldMove_Flash"),
        menuFieldCallback = s.get("gFieldCallback2"),
        postMenuFieldCallback = s.get("gPostMenuFieldCallback"),
        fieldCallbacks = listOf(s.code("FieldCallback_Flash"), s.code("SetUpPuzzleEffectRegisteel")),
        partyMenuSlotId = s.get("gPartyMenu") + PARTY_MENU_SLOT_ID,
        mapHeader = s.get("gMapHeader"),
        codeCrcs = emptyList(),
    )
    // Hashed after the copy, for the same reason as fly's CRCs.
    return fns.copy(codeCrcs = fns.functions.map { crc(read, it) })
}

/**
 * Returns null, leaving flight off, when any FLIGHT_SYMBOLS entry is missing or the map-group
 * tables read back unusable.
 */
fun hasepFlight(s: HasepSymbols, read: (Long, Int) -> ByteArray): FlightFns? {
    if (!FLIGHT_SYMBOLS.all { s.has(it) }) return null
    val groupCount = s.get("MAP_GROUPS_COUNT").toInt()
    // Keeps the reads below to at most 255 size bytes and 1020 pointer bytes.
    if (groupCount !in 1 until 256) return null
    // One size byte per group, matched by index to the 4-byte pointers read next.
    val groupSizes = read(s.get("MAP_GROUP_COUNT"), groupCount)
    val groupPtrs = read(s.get("gMapGroups"), groupCount * 4)
    // The group table ends at the first empty group or a pointer outside ROM.
    val mapGroupCounts = (0 until groupCount).map { group ->
        val ptr = (0..3).fold(0L) { acc, b -> acc or ((groupPtrs[group * 4 + b].toLong() and 0xffL) shl (b * 8)) }
        // The mask turns the signed byte into 0 to 255. With sizes 5, 0, 7, only the first group
        // survives, since takeWhile stops at the 0 and drops everything after it.
        ptr to (groupSizes[group].toInt() and 0xff)
    }.takeWhile { (ptr, count) -> count > 0 && ptr in 0x08000000L until 0x0A000000L }
        .map { it.second }
    // Null when even the first group is empty or points outside ROM.
    if (mapGroupCounts.isEmpty()) return null
    val fns = FLIGHT_HEART_AND_SOUL.copy(
        objectEvents = s.get("gObjectEvents"),
        playerAvatar = s.get("gPlayerAvatar"),
        sprites = s.get("gSprites"),
        vmap = s.get("gBackupMapLayout"),
        connectionFlags = s.get("sMapConnectionFlags"),
        saveBlock1Ptr = s.get("gSaveBlock1Ptr"),
        saveBlock2Ptr = s.get("gSaveBlock2Ptr"),
        main = s.get("gMain"),
        cb2Overworld = s.code("CB2_Overworld"),
        lockByte = s.get("sLockFieldControls"),
        paletteFade = s.get("gPaletteFade"),
        lockControls = s.code("LockPlayerFieldControls"),
        unlockControls = s.code("UnlockPlayerFieldControls"),
        createSprite = s.code("CreateSprite"),
        destroySprite = s.code("DestroySprite"),
        startSpriteAnim = s.code("StartSpriteAnim"),
        spriteDummy = s.get("SpriteCallbackDummy"),
        birdTemplate = s.get("gFieldEffectObjectTemplate_Bird"),
        birdPalette = s.code("LoadPlayerObjectEventPalette"),
        behaviorAt = s.code("MapGridGetMetatileBehaviorAt"),
        collisionAt = s.code("MapGridGetCollisionAt"),
        elevationAt = s.code("MapGridGetElevationAt"),
        objectAt = s.code("GetObjectEventIdByPosition"),
        playSe = s.code("PlaySE"),
        spriteOffset = s.get("gSpriteCoordOffsetX"),
        spriteOffsetY = s.get("gSpriteCoordOffsetY"),
        mapHeader = s.get("gMapHeader"),
        drawMetatileAt = s.code("CurrentMapDrawMetatileAt"),
        drawView = s.code("DrawWholeMapView"),
        mapGroups = s.get("gMapGroups"),
        mapGroupSizes = mapGroupCounts,
        healLocations = s.get("sHealLocations"),
        healLocationSize = s.get("HEAL_LOCATION_SIZE").toInt(),
        healLocationCount = s.get("HEAL_LOCATION_COUNT").toInt(),
        followerRemove = s.code("RemoveFollowingPokemon"),
        followerUpdate = s.code("UpdateFollowingPokemon"),
        scratch = s.get("gHasepAppScratch"),
        codeCrcs = emptyList(),
    )
    // Hashed after the copy, so the CRCs cover this build's functions.
    return fns.copy(codeCrcs = fns.functions.map { crc(read, it) })
}

/**
 * Builds the wide-screen row from Heart & Soul's, or returns null when a named slot's symbol or
 * NUM_OBJ_EVENT_GFX is missing.
 */
fun hasepWideRow(s: HasepSymbols): IntArray? {
    if (!WIDE_SYMBOLS.all { it == null || s.has(it) }) return null
    if (!s.has("NUM_OBJ_EVENT_GFX")) return null
    // copyOf leaves the shared template untouched between calls.
    val row = HNS_WIDE_ROW.copyOf()
    WIDE_SYMBOLS.forEachIndexed { i, name ->
        if (name != null) row[i] = s.get(name).toInt()
    }
    // The object graphics count overwrites a slot past the last symbol slot.
    row[WIDE_OBJ_GFX_COUNT] = s.get("NUM_OBJ_EVENT_GFX").toInt()
    return row
}

/**
 * False unless the save-block-3 pointer, option offset and mask symbols all exist and the pointer
 * read back is in range.
 */
fun hasepArceusFormulasOn(s: HasepSymbols, read: (Long, Int) -> ByteArray): Boolean {
    if (!s.has("gSaveBlock3Ptr") || !s.has("SAVEBLOCK3_EXTRA_OPTIONS_OFFSET") || !s.has("ARCEUS_FORMULAS_MASK")) {
        return false
    }
    val ptrBytes = read(s.get("gSaveBlock3Ptr"), 4)
    // Little-endian, read the same way as the map-group pointers.
    val saveBlock3 = (0..3).fold(0L) { acc, i -> acc or ((ptrBytes[i].toLong() and 0xffL) shl (i * 8)) }
    // Only follow the pointer if it lands in EWRAM.
    if (saveBlock3 !in 0x02000000L until 0x04000000L) return false
    val options = read(saveBlock3 + s.get("SAVEBLOCK3_EXTRA_OPTIONS_OFFSET"), 1)[0].toLong() and 0xffL
    // Infix and binds tighter than !=, so this is (mask and options) != 0. For example, mask 0x04
    // with options 0x06 gives true.
    return s.get("ARCEUS_FORMULAS_MASK") and options != 0L
}

/**
 * Combines an IV tier of 0 to 3 with EV sevenths into a level from 0 to 10. For example, IV 31
 * with EV 252 gives 3 + 7 = 10, and IV 25 with EV 100 gives 0 + 2 = 2.
 */
private fun arceusEffortLevel(iv: Int, ev: Int): Int {
    val ivLevel = when {
        iv >= 31 -> 3
        iv >= 26 -> 2
        iv >= 20 -> 1
        else -> 0
    }
    return minOf(10, ivLevel + ev * 7 / 252)
}

/**
 * Returns the floor of the square root.
 */
private fun isqrt(x: Long): Long {
    var r = Math.sqrt(x.toDouble()).toLong()
    // Correct any floating-point rounding in either direction.
    while ((r + 1) * (r + 1) <= x) r++
    while (r * r > x) r--
    return r
}

/**
 * Base shifted by 24 has a square root of sqrt(base) times 4096, so this rounds 0.4 × (sqrt(base)
 * × multiplier + level) half up. For base 100, effort 10 and level 50: 40960 × 25 + 204800 =
 * 1228800, then (2457600 + 10240) / 20480 = 120.
 */
private fun arceusEffortBonus(base: Int, effort: Int, level: Int): Int =
    (((isqrt(base.toLong() shl 24) * ARCEUS_EFFORT_MULTIPLIERS[effort] + (level.toLong() shl 12)) * 2 + 10240) / 20480)
        .toInt()

/**
 * Expects at least six entries in base, ivs and evs, in the order HP, Attack, Defense, Speed, Sp.
 * Atk, Sp. Def, which the nature helpers also use.
 */
fun hasepArceusStats(
    species: Int,
    base: IntArray,
    ivs: List<Int>,
    evs: List<Int>,
    nature: Int,
    level: Int,
): List<Int> {
    val stats = ArrayList<Int>(6)
    for (i in 0 until 6) {
        val bonus = arceusEffortBonus(base[i], arceusEffortLevel(ivs[i], evs[i]), level)
        val stat = if (i == 0) {
            // Species 303 always gets HP 1, whatever its base stat, IVs or level.
            if (species == 303) {
                1
            } else {
                // For base 100 at level 50: 1.5 × 100 + 50 = 200, plus a bonus of 120 gives 320.
                bonus + ((level / 100f + 1f) * base[i] + level).toInt()
            }
        } else {
            // The float result is truncated. At level 50, base 100 gives 2 × 100 / 1.5 = 133.
            var raw = ((level / 50f + 1f) * base[i] / 1.5f).toInt()
            // A nature that raises and lowers the same index leaves it as it is. 133 raised
            // becomes 146, and 133 lowered becomes 119.
            if (i == natureRaises(nature) && i != natureLowers(nature)) {
                raw = raw * 110 / 100
            } else if (i == natureLowers(nature) && i != natureRaises(nature)) {
                raw = raw * 90 / 100
            }
            // The effort bonus is added after the nature change, so nature never scales it.
            bonus + raw
        }
        stats.add(stat)
    }
    return stats
}

/** The stat a Gen 3 nature raises: nature / 5 over Attack, Defense, Speed, Sp. Atk, Sp. Def (index 0 is HP). */
private fun natureRaises(nature: Int): Int = nature / 5 + 1

/** The stat a Gen 3 nature lowers: nature % 5 over the same five stats. */
private fun natureLowers(nature: Int): Int = nature % 5 + 1
