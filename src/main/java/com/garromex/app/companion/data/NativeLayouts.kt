package com.garromex.app.companion.data

/** The battle struct of one game variant; [size] bytes per battler. */
data class BattleMonLayout(val size: Int = 0x58, val species: Int = 0, val speciesMask: Int = 0xFFFF, val hp: Int = 0x28, val level: Int = 0x2A, val maxHp: Int = 0x2C)

/** The retail battle struct. */
val VANILLA_BATTLE_MON = BattleMonLayout()

/** The retail 100-byte party struct. */
val VANILLA_PARTY_MON = PartyMonLayout()

/** The retail PC storage: 14 boxes of encrypted 80-byte records. */
val VANILLA_PC_STORAGE = PcStorageLayout()

/** The retail records in a static array at a fixed address rather than behind a pointer. */
val STATIC_PC_STORAGE = PcStorageLayout(direct = true)

/** FireRed/LeafGreen's bag pockets in memory order: items, key items, balls, TM case, berry pouch. */
val FIRERED_BAG_POCKET_ORDER: List<Int> =
    listOf(POCKET_ITEMS, POCKET_KEY_ITEMS, POCKET_POKE_BALLS, POCKET_TM_HM, POCKET_BERRIES)

/** Emerald's bag pockets in memory order: items, balls, TMs/HMs, berries, key items. */
val EMERALD_BAG_POCKET_ORDER: List<Int> =
    listOf(POCKET_ITEMS, POCKET_POKE_BALLS, POCKET_TM_HM, POCKET_BERRIES, POCKET_KEY_ITEMS)
