package com.garromex.app.companion.ui

/**
 * View-model of the ROMs setup screen: the ROM folders, what was found in them,
 * scan progress and whether folder access and linking are in place.
 */
data class SetupRomsModel(
    val romsFolders: List<String>,
    val found: List<String>?,
    val scanning: Boolean = false,
    val checked: Int = 0,
    val toCheck: Int = 0,
    val hasAccess: Boolean = true,
    val linked: Boolean = true,
)
