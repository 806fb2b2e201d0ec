package com.garromex.app.companion.data

const val RUBY_SAPPHIRE_ITEMS = 349

fun vanillaItems(base: Long, count: Int = Int.MAX_VALUE) =
    ItemDescTable(base = base, stringBytes = 44, stride = 20, nameBytes = 14, count = count)

/**
 * Japanese entries are 4 bytes shorter in both stride and name.
 */
fun japaneseItems(base: Long, count: Int = Int.MAX_VALUE) =
    ItemDescTable(base = base, stringBytes = 40, stride = 16, nameBytes = 10, count = count)
