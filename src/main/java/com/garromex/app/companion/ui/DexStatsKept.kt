/*
 * Bundles dex tables, the list of seen species and per-species stat lists.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.PokedexTables

private class DexStatsKept(val tables: PokedexTables, val seen: List<Int>, val stats: Map<Int, List<Int>>)
