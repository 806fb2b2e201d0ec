package com.garromex.app.companion.data

/**
 * The running game's bag pockets in the order its bag shows them: the GBA reader's pocket order
 * of the config in use ([activeNativeConfig]), else every pocket kind in number order.
 */
val activePocketOrder: List<Int>
    get() = activeNativeConfig?.bagPocketOrder
        ?: listOf(POCKET_ITEMS, POCKET_POKE_BALLS, POCKET_TM_HM, POCKET_BERRIES, POCKET_KEY_ITEMS,
            POCKET_MEDICINE, POCKET_MAIL, POCKET_BATTLE_ITEMS, POCKET_MEGA_STONES)

/** A pocket kind's name in the bag's tabs (the POCKET_* numbers). */
fun pocketLabel(pocket: Int): String = when (pocket) {
    POCKET_ITEMS -> "Items"
    POCKET_POKE_BALLS -> "Poke Balls"
    POCKET_TM_HM -> "TMs & HMs"
    POCKET_BERRIES -> "Berries"
    POCKET_KEY_ITEMS -> "Key Items"
    POCKET_MEDICINE -> "Medicine"
    POCKET_MAIL -> "Mail"
    POCKET_BATTLE_ITEMS -> "Battle Items"
    POCKET_MEGA_STONES -> "Mega Stones"
    else -> "Pocket $pocket"
}
