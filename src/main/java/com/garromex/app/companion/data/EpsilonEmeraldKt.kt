package com.garromex.app.companion.data

/** The Epsilon bag layout, built from its TM item list and item pockets. */
val PACKED_BAG_EPSILON_EMERALD: PackedBagLayout by lazy {
    // Built once on first use, and every later read shares the same layout.
    PackedBagLayout(6, 2, TM_ITEMS_EPSILON_EMERALD, ITEM_POCKETS_EPSILON_EMERALD)
}
