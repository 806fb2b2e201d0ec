package com.garromex.app.companion.data

/**
 * Outcome of a box sort.
 */
enum class BoxSortResult { SORTED, NOT_NOW, IN_BATTLE, EMPTY, FAILED }
