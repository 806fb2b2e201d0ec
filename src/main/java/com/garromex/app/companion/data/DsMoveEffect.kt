package com.garromex.app.companion.data

/** What a DS move's effect row does in battle: [dsMoveEffect] of its number, hit range and drain. */
val DsMoveStats.Effect.fx: MoveEffect? get() = dsMoveEffect(number, hits, drain)
