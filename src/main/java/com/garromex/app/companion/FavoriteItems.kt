package com.garromex.app.companion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The favorited item ids. Persisting them is the caller's job, given as
 * `save` at load time.
 */
object FavoriteItems {
    private val state: MutableState<Set<Int>> = mutableStateOf(emptySet())
    private var save: (Set<Int>) -> Unit = {}

    /** The favorited items' ids, read live for composition. */
    val ids: Set<Int> get() = state.value

    fun contains(itemId: Int): Boolean = itemId in state.value

    fun load(stored: Set<Int>, save: (Set<Int>) -> Unit) {
        // Loading never calls save. Until load runs, toggles are only kept in memory.
        state.value = stored
        this.save = save
    }

    fun toggle(itemId: Int) {
        // A new set is assigned rather than mutated, so composition sees the change.
        state.value = state.value.let { if (itemId in it) it - itemId else it + itemId }
        // This saves on every toggle, even if the set is unchanged on disk.
        save(state.value)
    }
}
