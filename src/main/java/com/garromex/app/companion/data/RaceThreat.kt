package com.garromex.app.companion.data

/** A move with its damage range, the turns it takes and how often it is used. */
class RaceThreat(val move: MoveView, val range: DamageRange, val turns: Int, val uses: Int)
