/*
 * Turns one decoded Telemetry into the SnapshotView the companion draws, looking up names, types,
 * moves, items and map sections in the running game's active tables. Most fields are copied
 * straight through. Party, box and enemy-party mons go through monView, battlers through
 * battlerView, and both share moveViews. Bag and PC items go through itemView. Nothing is kept
 * between calls, and a lookup that misses falls back to a "#id" name, an empty string or zero.
 */
package com.garromex.app.companion.data

/**
 * A decoded [Telemetry] as the companion draws it: names, types and icons from the running
 * game's tables ([activeSpeciesNames], [activeMoveData], [activeItemNames], ...), battlers split
 * into the player's side and the foe's by their position.
 */
fun buildSnapshotView(t: Telemetry): SnapshotView {
    // A region-map section id with no entry gives null here; the location then uses Telemetry's
    // own mapSecName or an empty name, no map image and a zero box.
    val sec = activeMapSecData[t.regionMapSectionId]
    // Positions 0 and 2 are the player's side, 1 and 3 the foe's.
    val battlers = t.battleMons.mapIndexed { pos, b -> pos to b }.filter { it.second.species != 0 }
    return SnapshotView(
        connected = true,
        frameCounter = t.frameCounter,
        inBattle = t.inBattle,
        isDoubleBattle = t.isDoubleBattle,
        facingDirection = FACINGS.getOrElse(t.facingDirection) { "" },
        x = t.x,
        y = t.y,
        location = LocationView(
            t.mapSecName ?: sec?.name ?: "", sec?.region?.let { activeRegionMapImages.getOrNull(it) },
            sec?.x ?: 0, sec?.y ?: 0, sec?.w ?: 0, sec?.h ?: 0,
        ),
        regionMapSectionId = t.regionMapSectionId,
        party = t.party.map { monView(it) },
        pcBoxes = t.pcBoxes?.let { p ->
            BoxesView(p.currentBox, p.boxes.map { b -> BoxView(b.name, b.wallpaper, b.mons.map { m -> m?.let { monView(it) } }) })
        },
        boxSpecies = t.boxSpecies,
        battlePlayer = battlers.filter { it.first % 2 == 0 }.map { battlerView(it.second) },
        battleOpponent = battlers.filter { it.first % 2 == 1 }.map { battlerView(it.second) },
        items = t.items.map { itemView(it) },
        pcItems = t.pcItems?.map { itemView(it) },
        battleActiveBattler = t.battleActiveBattler,
        battleInputState = t.battleInputState,
        game = activeGame,
        pokedex = t.pokedex,
        mapGroup = t.mapGroup,
        mapNum = t.mapNum,
        progress = t.progress,
        missions = t.missions,
        repelSteps = t.repelSteps,
        regionMapTile = t.regionMapTile,
        townsVisited = t.townsVisited,
        guideTables = t.guideTables,
        enemyParty = t.enemyParty.map { monView(it) },
        enemyActive = t.enemyActive,
        enemyNext = t.enemyNext,
        isTrainerBattle = t.isTrainerBattle,
        catchRead = t.catchRead,
        enemyBattlers = t.enemyPartySlots,
        playerBattlers = t.battlerPartySlots,
        money = t.money,
        mapWidth = t.mapWidth,
        mapHeight = t.mapHeight,
        mapType = t.mapType,
        playerGender = t.playerGender,
        trainerCard = t.trainerCard,
        trainer = t.trainerGlance,
        moveLearning = t.moveLearning,
        pmd = t.pmd,
    )
}

/**
 * Indexed by the raw facingDirection value; 0 and any value past 4 give an empty string through
 * getOrElse.
 */
private val FACINGS = listOf("", "DOWN", "UP", "LEFT", "RIGHT")

private fun typeNames(species: Int): List<String> {
    val st = activeSpeciesTypeData[species] ?: return emptyList()
    // A type listed twice shows once, a TYPE_NONE slot is dropped and an id missing from
    // activeTypeNames is skipped; an unknown species gives no types.
    return listOf(st.type1, st.type2, st.type3).filter { it != TYPE_NONE }.distinct()
        .mapNotNull { activeTypeNames[it] }
}

/**
 * The index i comes from the full moves array, so empty slots (id 0) are skipped without shifting
 * the PP: moves [33, 0, 45] with pp [35, 0, 40] give 33 with 35 PP and 45 with 40. An unknown move
 * shows as "#id" with no type and power 0, and a missing pp entry gives 0.
 */
private fun moveViews(moves: IntArray, pp: IntArray): List<MoveView> = moves.toList().mapIndexedNotNull { i, id ->
    if (id == 0) null else {
        val m = activeMoveData[id]
        MoveView(m?.name ?: "#$id", m?.let { activeTypeNames[it.type] } ?: "", pp.getOrElse(i) { 0 }, m?.power ?: 0, id = id)
    }
}

private fun iconOf(species: Int): String = "$activeMonSpriteDir/$species.png"

/**
 * Eggs get no types and no moves; a held item of 0 means none, so heldItem is null while
 * heldItemId stays 0.
 */
private fun monView(m: Mon): MonView = MonView(
    species = m.species,
    name = activeSpeciesNames[m.species] ?: "#${m.species}",
    level = m.level, hp = m.hp, maxHp = m.maxHp,
    status = statusLabel(m.status),
    types = if (m.isEgg) emptyList() else typeNames(m.species),
    iconAsset = iconOf(m.species),
    genderSymbol = m.genderSymbol,
    isEgg = m.isEgg,
    moves = if (m.isEgg) emptyList() else moveViews(m.moves, m.pp),
    personality = m.personality,
    stats = m.stats,
    heldItem = m.heldItem.takeIf { it != 0 }?.let { activeItemNames[it] },
    heldItemId = m.heldItem,
    nickname = m.nickname,
    shiny = m.shiny,
    pokerus = m.pokerus,
)

/**
 * Types come from the battler's own type1 and type2 rather than the species table used for party
 * mons, and empty stat or stage arrays become null rather than empty lists.
 */
private fun battlerView(b: BattleMon): MonView = MonView(
    species = b.species,
    name = activeSpeciesNames[b.species] ?: "#${b.species}",
    level = b.level, hp = b.hp, maxHp = b.maxHp,
    status = statusLabel(b.status1),
    types = listOf(b.type1, b.type2).filter { it != TYPE_NONE }.distinct().mapNotNull { activeTypeNames[it] },
    iconAsset = iconOf(b.species),
    moves = moveViews(b.moves, b.pp),
    personality = b.personality,
    abilityId = b.ability,
    heldItem = b.item.takeIf { it != 0 }?.let { activeItemNames[it] },
    heldItemId = b.item,
    battleStats = b.stats.toList().takeIf { it.isNotEmpty() },
    statStages = b.statStages.toList().takeIf { it.isNotEmpty() },
    shiny = b.shiny,
)

/**
 * The sprite path is null when the game has no item sprite folder, and the description is empty
 * when RomItemText gives none for this id.
 */
private fun itemView(i: Item): ItemView = ItemView(
    i.itemId, activeItemNames[i.itemId] ?: "#${i.itemId}", i.quantity,
    activeItemSpriteDir?.let { "$it/${i.itemId}.png" }, i.pocket,
    RomItemText.description(InProcessReader, i.itemId) ?: "",
)
