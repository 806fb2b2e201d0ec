/*
 * Keeps the ordered game list for a link session and drives a two-step picker: begin issues a
 * Request for a slot, ready turns that Request's scan results into a Choice, and choose applies
 * the pick. Request and Choice do not override equals, so each is matched by identity, and results
 * from a replaced or cleared step are ignored.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.i18n.tr

/**
 * Ordered selection of up to four games. Rows whose key repeats an earlier
 * row are labelled as a later save of the same game.
 */
class LinkSetupFlow<T : Any> {
    private val selected = mutableStateListOf<T>()
    val slots: List<T> get() = selected
    private var request: Request? = null
    var choice by mutableStateOf<Choice<T>?>(null)
        private set

    val canStart: Boolean get() = slots.size >= MIN_GAMES

    /** Adds the first game when nothing is selected yet. */
    fun seed(game: T) {
        if (selected.isEmpty()) selected += game
    }

    fun begin(slot: Int): Request? {
        // A slot equal to the current size appends a new row. A slot beyond that, or at MAX_GAMES,
        // starts no picker.
        if (slot !in 0..selected.size || slot >= MAX_GAMES) return null
        choice = null
        return Request(slot).also { request = it }
    }

    fun ready(scan: Request, games: List<T>): Boolean {
        if (request != scan) return false
        request = null
        if (games.isNotEmpty()) choice = Choice(scan.slot, games)
        return true
    }

    fun choose(pick: Choice<T>, game: T?) {
        if (choice != pick) return
        choice = null
        val slot = pick.slot
        when {
            // A null game removes an existing row. A game outside the offered list changes
            // nothing.
            game == null -> if (slot < selected.size) selected.removeAt(slot)
            game in pick.games -> if (slot < selected.size) selected[slot] = game else selected += game
        }
    }

    fun clearPicker() {
        request = null
        choice = null
    }

    fun dismiss(pick: Choice<T>) {
        if (choice == pick) choice = null
    }

    fun rowLabel(index: Int, label: (T) -> String, key: (T) -> String): String {
        val game = selected[index]
        // Counts the earlier rows that share the key. With keys A, B, A, row 2 gets occurrence 1
        // and reads "name, save 2".
        val occurrence = selected.take(index).count { key(it) == key(game) }
        val name = label(game)
        return if (occurrence == 0) name else tr("{0}, save {1}", name, occurrence + 1)
    }

    class Request(val slot: Int)

    class Choice<T>(
        val slot: Int,
        val games: List<T>
    )

    companion object {
        const val MIN_GAMES = 2

        const val MAX_GAMES = 4
    }
}
