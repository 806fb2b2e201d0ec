package com.garromex.app.companion.data

/** The move-learning prompt is on screen: the new [move] for party slot [partyIndex]. */
data class MoveLearningPrompt(val partyIndex: Int, val move: Int)
