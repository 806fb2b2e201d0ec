package com.garromex.app.companion.data

/** One move of one mon, with its current values. */
data class MoveQuestion(
  val addr: Long,
  val name: String,
  val move: Int,
  val current: IntArray,
)
