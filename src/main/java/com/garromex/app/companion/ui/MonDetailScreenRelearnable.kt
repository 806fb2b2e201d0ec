package com.garromex.app.companion.ui

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.relearnableMoves

// Moves the mon could relearn, or null when the lookup fails.
internal fun relearnableMovesOrNull(learnContext: LearnContext, view: MonView): List<Int>? = runCatching {
    // runCatching catches every Throwable, so any failure in the lookup yields null.
    relearnableMoves(
        learnContext.tables,
        learnContext.guide,
        view.species,
        view.level,
        view.moves.map { it.id },
    )
}.getOrNull()
