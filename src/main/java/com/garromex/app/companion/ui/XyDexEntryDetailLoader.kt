package com.garromex.app.companion.ui

// Loads the dex detail for the species of the opened row.
private class XyDexEntryDetailLoader(
    private val row: XyDexRow,
) {
    /**
     * The species is read from the row on every call, and nothing is cached here.
     */
    suspend operator fun invoke(): XyDexDetail? = XyDexNow.load(row.species)
}
