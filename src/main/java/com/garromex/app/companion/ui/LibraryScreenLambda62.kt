/*
 * Captures grid inputs (a weight, the LazyGridState, content padding and an arrangement) plus a
 * click callback, the list of games, a callback taking a nullable game, and an item slot taking an
 * index and a game. It forwards them to libraryScreenContent62 with the BoxWithConstraintsScope,
 * Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class LibraryScreenLambda62(
    private val weight: Float,
    private val state: LazyGridState,
    private val contentPadding: PaddingValues,
    private val horizontalArrangement: Arrangement.HorizontalOrVertical,
    private val onClick: () -> Unit,
    private val items: List<LibraryGame>,
    private val item: (LibraryGame?) -> Unit,
    private val itemContent: @Composable (Int, LibraryGame) -> Unit,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * state is the same LazyGridState object on every call, so any scroll position held in it
     * carries across invocations.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        libraryScreenContent62(weight,state,contentPadding,horizontalArrangement,onClick,items,item,itemContent,scope,composer,changed)
    }
}
