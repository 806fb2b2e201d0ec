package com.garromex.app.companion.data

/**
 * Egg group names by the id the games store (0 = none). The tree holds no names for them, so the
 * list is empty and a dex entry lists no egg groups.
 */
val EGG_GROUP_NAMES: List<String> = emptyList()

/** The name of egg group [id], or null when it has none. */
fun eggGroupName(id: Int): String? = EGG_GROUP_NAMES.getOrNull(id)
