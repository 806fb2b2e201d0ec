package com.garromex.app.companion.data

/*
 * The Mystery Dungeon readers the sampler calls, on the memory maps of PmdRed, PmdSky and PmdTd.
 * They read what those maps name: money, savings, the team name, the dungeon id and, inside a
 * dungeon, each team member's HP, IQ, experience, held item, moves and belly. The maps give no
 * species offset, so members carry species 0; a member's level comes from its roster record.
 */

/** Explorers of Sky, on [PmdSky.LAYOUT]. */
fun readPmdSkyTelemetry(reader: MemoryReader): Telemetry = readPmdExplorersTelemetry(reader, PmdSky.LAYOUT)

/** Explorers of Time/Darkness, on the layout of the running build and region. */
fun readPmdTdTelemetry(reader: MemoryReader): Telemetry =
    readPmdExplorersTelemetry(reader, PmdTd.layout(activeGame, PmdTd.europe))

/** Red Rescue Team: money and savings from the team info, the dungeon id from the dungeon record. */
fun readPmdRedTelemetry(reader: MemoryReader): Telemetry {
    val info = pmdPointer(reader, PmdRed.TEAM_INFO_PTR)
    val money = info?.let { pmdU32(reader, it + PmdRed.MONEY_OFF) }
    val savings = info?.let { pmdU32(reader, it + PmdRed.SAVINGS_OFF) } ?: 0L
    // The dungeon record is only allocated inside a dungeon.
    val dungeonId = pmdPointer(reader, PmdRed.DUNGEON_PTR)
        ?.let { reader.readCoreMemory(it + PmdRed.D_LOCATION, 1)[0].toInt() and 0xFF } ?: -1
    return pmdTelemetry(emptyList(), money, PmdState("", null, dungeonId = dungeonId, savings = savings))
}

internal fun readPmdExplorersTelemetry(r: MemoryReader, l: PmdExplorersLayout): Telemetry {
    val roster = pmdPointer(r, l.teamTablePtr)?.plus(l.rosterOff)
    val party = ArrayList<Mon>()
    val bellies = ArrayList<Pair<Int, Int>>()
    val iq = ArrayList<Int>()
    var dungeonId = -1
    pmdPointer(r, l.dungeonPtr)?.let { d ->
        dungeonId = r.readCoreMemory(d + l.dId, 1)[0].toInt() and 0xFF
        // The team's four entities lead the active table; an empty slot has no info record.
        val entities = r.readCoreMemory(d + l.dActive, 4 * PmdExplorersLayout.ENTITY_SIZE)
        for (slot in 0 until 4) {
            val info = u32le(entities, slot * PmdExplorersLayout.ENTITY_SIZE + PmdExplorersLayout.ENTITY_INFO)
            if (info == 0L) continue
            val m = r.readCoreMemory(info, l.monBellyMax + 2)
            val member = if (l.monIndexWide) u16le(m, l.monIndex) else m[l.monIndex].toInt() and 0xFF
            val level = roster?.let {
                r.readCoreMemory(it + member.toLong() * PmdExplorersLayout.TEAM_MEMBER_SIZE + l.memberLevel, 1)[0].toInt() and 0xFF
            } ?: 0
            // Four 8-byte move records: the id at +4, the PP at +6.
            val moves = IntArray(NUM_MOVES) { u16le(m, l.monMoves + it * 8 + 4) }
            val pp = IntArray(NUM_MOVES) { m[l.monMoves + it * 8 + 6].toInt() and 0xFF }
            party += Mon(
                species = 0, level = level,
                hp = u16le(m, l.monHp), maxHp = u16le(m, l.monMaxHp) + u16le(m, l.monHpBoost),
                status = 0L, moves = moves, pp = pp,
                exp = u32le(m, l.monExp),
                // The held item record keeps its id at +4.
                heldItem = u16le(m, l.monHeld + 4),
            )
            bellies += u16le(m, l.monBelly) to u16le(m, l.monBellyMax)
            iq += u16le(m, l.monIq)
        }
    }
    val name = r.readCoreMemory(l.teamName, 10).takeWhile { it != 0.toByte() }.toByteArray()
    val pmd = PmdState(
        teamName = asciiString(name),
        rankPoints = null,
        dungeonId = dungeonId,
        bellies = bellies,
        iq = iq,
        savings = pmdU32(r, l.moneyStored),
    )
    return pmdTelemetry(party, pmdU32(r, l.money), pmd)
}

private fun pmdU32(r: MemoryReader, addr: Long): Long = u32le(r.readCoreMemory(addr, 4), 0)

/** The pointer stored at [addr], or null while it is unset. */
private fun pmdPointer(r: MemoryReader, addr: Long): Long? = pmdU32(r, addr).takeIf { it != 0L }

private fun pmdTelemetry(party: List<Mon>, money: Long?, pmd: PmdState) = Telemetry(
    frameCounter = 0, inBattle = false, isDoubleBattle = false,
    mapGroup = 0, mapNum = 0, regionMapSectionId = -1, x = 0, y = 0, facingDirection = 0,
    partyCount = party.size, party = party, battleMons = emptyList(),
    itemCount = 0, items = emptyList(),
    money = money, pmd = pmd,
)
