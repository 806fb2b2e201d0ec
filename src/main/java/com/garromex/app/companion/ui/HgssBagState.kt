package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The HeartGold/SoulSilver bag's shared state: the open [pocket] (its place in the pocket row,
 * which picks the pocket's palette) and the pocket row's [band] (its top in root pixels and the
 * art pixel's size), which the items backdrop draws its stripes from.
 */
class HgssBagState {
    private var openPocket by mutableIntStateOf(0)
    private var rowBand by mutableStateOf<Pair<Float, Float>?>(null)
    val pocket: Int get() = openPocket
    val band: Pair<Float, Float>? get() = rowBand

    fun setPocket(index: Int) { openPocket = index }

    fun setBand(value: Pair<Float, Float>) { rowBand = value }

    /** Forgets the band once the bag body leaves; the pocket stays for the next visit. */
    fun clear() { rowBand = null }
}
