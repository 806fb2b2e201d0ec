package com.garromex.app.companion.data

/** Outcome of a race: whether it was won, and by what margin. */
class RaceEnd(val win: Boolean, val margin: Int)
