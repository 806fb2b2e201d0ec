package com.garromex.app.companion.data

/**
 * A "what if" answer: the foe's hardest hit back ([hitBack], by [hitBackMove]), the damage you
 * deal ([dealt]) and the turn's verdict ([outcome]); null parts are unknown.
 */
data class WhatIf(
    val hitBack: DamageRange?,
    val hitBackMove: String?,
    val dealt: DamageRange?,
    val outcome: TurnOutcome?,
)
