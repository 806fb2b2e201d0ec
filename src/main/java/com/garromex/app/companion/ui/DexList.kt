package com.garromex.app.companion.ui

/** The species entries to list, optional per-entry stats, and whether the list is still loading. */
internal class DexList(val entries: List<Int>, val stats: Map<Int, List<Int>>?, val loading: Boolean)
