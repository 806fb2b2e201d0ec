package com.garromex.app.companion.data.save

/** Bag pockets with save-side ids. */
enum class BagPocket(val id: Int) {
    /**
     * Ids are the save's pocket numbers, one above each ordinal.
     */
    ITEMS(1), BALLS(2), TMHM(3), BERRIES(4), KEY(5), MEDICINE(6), BATTLE(7),
    HELD(8), MEGA(9),
}
