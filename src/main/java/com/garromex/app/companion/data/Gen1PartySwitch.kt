package com.garromex.app.companion.data

/**
 * Gen 1 party switch: reads the party menu, the battle menu input, the party
 * and the active battle slot from core memory using [cfg].
 */
class Gen1PartySwitch(private val cfg: Gen1Config) : GbPartySwitch {
    override val hasCancel: Boolean = false
    override fun menu(r: MemoryReader): GbPartyMenu? = readGen1PartyMenu(r, cfg)
    override fun battleMenu(r: MemoryReader): Pair<Int, Int> = readGen1BattleInput(r, cfg)

    // With ITEM in the top-right cell the action maps straight to a cell index.
    override fun actionCell(action: Int): Int =
        if (cfg.itemTopRight) action.coerceIn(0, 3) else super.actionCell(action)

    // Up to 6 party entries of 44 bytes each.
    override fun party(r: MemoryReader): List<GbPartyMon> {
        // Clamping to 6 keeps every 44-byte entry inside the 264-byte read, so a larger count byte
        // cannot index past the buffer.
        val count = u8(r.readCoreMemory(cfg.partyCount, 1), 0).coerceAtMost(6)
        // One call always reads all six slots (6 × 44 = 264 bytes), even when fewer are filled.
        val bs = r.readCoreMemory(cfg.partyMons, 264)
        return (0 until count).map { i ->
            val o = i * 44
            GbPartyMon(gen1MonKey(bs, o), be16(bs, o + 1))
        }
    }

    override fun outSlot(r: MemoryReader): Int =
        u8(r.readCoreMemory(cfg.playerMonNumber, 1), 0)
}
