package com.garromex.app.companion.data

/**
 * Every count defaults to 0.
 */
data class QuetzalNames(
    val species: Int = 0,
    val moves: Int = 0,
    val items: Int = 0,
    val places: Int = 0,
)

/**
 * The name sets of the running Quetzal build. The tree names no RAM address of the game's own
 * language option, so every set follows the build's [NativeConfig.quetzalPlacesDefault].
 */
@Suppress("UNUSED_PARAMETER")
fun readQuetzalNames(reader: MemoryReader, cfg: NativeConfig): QuetzalNames {
    val set = cfg.quetzalPlacesDefault
    return QuetzalNames(species = set, moves = set, items = set, places = set)
}
