package com.garromex.app.n3ds

/**
 * Maps a species, form and gender to an Omega Ruby/Alpha Sapphire icon index: the same dex
 * order as [Gen6IconTable].
 *
 * Returns null for species outside the table.
 */
object OrasIconTable {

    fun index(species: Int, form: Int, female: Boolean): Int? =
        Gen6IconTable.index(species, form, female)
}
