package com.garromex.app.companion.ui

/** One Pokédex row in the XY Pokédex list. Pure data.
 * [stats] is the species' stat list; empty when not known. */
data class XyDexRow(
  val number: Int, val species: Int, val name: String, val iconAsset: String?,
  val types: List<String>, val seen: Boolean, val caught: Boolean,
  val stats: List<Int> = emptyList(),
)
