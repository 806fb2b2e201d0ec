package com.garromex.app.companion.ui

/**
 * The invented demo game's creature icons, by creature id, each a base64 PNG, which
 * [InventedCompanion] decodes into [GameArt]. The tree holds none of their data, so the table is
 * empty and the demo creatures show without icons.
 */
internal val INVENTED_ICONS_PNG: Map<String, String> = emptyMap()
