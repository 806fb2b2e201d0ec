package com.garromex.app.companion.data

/** Mutable per-mon state for the simulator. */
internal class Racer(
    var mon: MonView,
    val move: MoveView,
    val fx: MoveEffect?,
) {
    /** -1 when nothing is pending. */
    var pending: Long = -1L
    var pendingIn = 0
    var hitThisTurn = false
    var charged = false
    var uses = 0
    var resting = false
}
