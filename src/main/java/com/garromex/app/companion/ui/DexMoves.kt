package com.garromex.app.companion.ui

import com.garromex.app.companion.data.LevelMove
import com.garromex.app.companion.data.TeachMove

/** A species' learnsets: [levelUp] moves and, if known, its [teach] moves. */
internal class DexMoves(val levelUp: List<LevelMove>, val teach: List<TeachMove>?)
