/*
 * Forwards three integers, in order, to the core's pkSetTint.
 */
package com.garromex.app

internal class SetTintRef(private val receiver: MgbaCore) : (Int, Int, Int) -> Unit {
  override operator fun invoke(p1: Int, p2: Int, p3: Int) = receiver.pkSetTint(p1, p2, p3)
}
