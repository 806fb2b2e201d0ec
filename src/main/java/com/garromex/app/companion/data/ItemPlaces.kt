package com.garromex.app.companion.data

/**
 * Where each guide's game places its items: an item id to the map sections (keys of
 * [activeMapSecData]) that hold it. The tree holds no item placements for any game, so the table is
 * empty, as the tree declares its other absent tables, and [itemPlaces] finds none.
 */
val ITEM_PLACES: Map<GuideId, Map<Int, List<Int>>> = emptyMap()

/** The map sections where [guide]'s game places item [itemId]; empty without a guide or its table. */
fun itemPlaces(guide: GuideId?, itemId: Int): List<Int> = guide?.let { ITEM_PLACES[it]?.get(itemId) }.orEmpty()
