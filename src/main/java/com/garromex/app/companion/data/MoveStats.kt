/*
 * Holds one move's effect, accuracy, PP, effect chance and priority together.
 */
package com.garromex.app.companion.data

data class MoveStats(
  val effect: String,
  val accuracy: Int,
  val pp: Int,
  val effectChance: Int,
  val priority: Int,
)
