/*
 * Wraps the clear action as a no-argument function object, capturing its five inputs when
 * constructed so the action can run later.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.PokedexState
import kotlin.jvm.functions.Function0

// Callback that forwards its captured values to the action.
class PokedexClearLambda(
    private val species: IntArray?,
    private val order: DexOrder,
    private val dex: PokedexState,
    private val ui: DexUiState,
    private val showState: MutableState<Boolean>,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        // Every call runs the action again with the same captured references; nothing is kept
        // between calls.
        pokedexClearAction(species, order, dex, ui, showState)
    }
}
