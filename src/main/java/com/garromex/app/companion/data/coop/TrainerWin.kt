package com.garromex.app.companion.data.coop

/** A trainer id with its associated flags. */
data class TrainerWin(val trainerId: Int, val flags: List<Int>)
