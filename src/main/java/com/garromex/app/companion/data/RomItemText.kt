package com.garromex.app.companion.data

const val RUBY_SAPPHIRE_ITEMS = 349

fun vanillaItems(base: Long, count: Int = Int.MAX_VALUE) =
    ItemDescTable(base = base, stride = 44, descOff = 20, idOff = 14, count = count)

/**
 * Japanese entries are 4 bytes shorter in both stride and name.
 */
fun japaneseItems(base: Long, count: Int = Int.MAX_VALUE) =
    ItemDescTable(base = base, stride = 40, descOff = 16, idOff = 10, count = count)
