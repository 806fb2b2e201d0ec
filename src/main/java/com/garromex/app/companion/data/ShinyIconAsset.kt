package com.garromex.app.companion.data

import com.garromex.app.companion.kits.GameKitRegistry

/**
 * The running game's shiny icon of [species] (`shiny/<species>.png` in its sprite folder), when
 * its art (the ROM's extracted pictures or the active kit) holds one; null otherwise.
 */
fun shinyIconAsset(species: Int): String? = "$activeMonSpriteDir/shiny/$species.png".takeIf { path ->
    runCatching { RomArt.file(path) != null }.getOrDefault(false) ||
        GameKitRegistry.active?.pictures?.containsKey(path.replace('/', '-')) == true
}
