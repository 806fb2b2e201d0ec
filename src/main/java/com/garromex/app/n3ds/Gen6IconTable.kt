package com.garromex.app.n3ds

/**
 * Maps a species, form and gender to an X/Y icon index. The bank holds the national dex in
 * order from index 1; forms and female variants have no entry here and use the species' icon.
 *
 * Returns null for species outside the table.
 */
object Gen6IconTable {

    /** Species in the X/Y dex. */
    const val SPECIES = 721

    fun index(species: Int, form: Int, female: Boolean): Int? =
        if (species in 1..SPECIES) species else null
}
