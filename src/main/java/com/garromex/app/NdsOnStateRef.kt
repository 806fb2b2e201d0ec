/*
 * Delivers each integer it gets to the battle taps' onState handler.
 */
package com.garromex.app

internal class NdsOnStateRef(private val receiver: NdsBattleTaps) : (Int) -> Unit {
  override operator fun invoke(p1: Int) = receiver.onState(p1)
}
