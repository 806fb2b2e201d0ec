/*
 * Forwards a flag and two integers unchanged to the core's pkNdsTouch.
 */
package com.garromex.app

internal class NdsTouchRef(private val receiver: MgbaCore) :
  (Boolean, Int, Int) -> Unit {
  override operator fun invoke(p1: Boolean, p2: Int, p3: Int) = receiver.pkNdsTouch(p1, p2, p3)
}
