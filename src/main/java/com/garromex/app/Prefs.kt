package com.garromex.app

/**
 * A recent items list with the home entry guaranteed present: no matter how
 * the store was filled, "HOME" is listed first exactly once and only the first
 * five entries are kept.
 */
internal fun withHomeFirst(stored: List<String>): List<String> =
    (listOf("HOME") + stored.filterNot { it == "HOME" }).take(5)
