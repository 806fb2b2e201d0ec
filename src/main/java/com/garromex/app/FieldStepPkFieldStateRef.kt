/*
 * Forwards a flag and an integer to pkFieldState and returns its integer result.
 */
package com.garromex.app

internal class FieldStepPkFieldStateRef(private val receiver: MgbaCore) : (Boolean, Int) -> Int {
  override operator fun invoke(p1: Boolean, p2: Int) = receiver.pkFieldState(p1, p2)
}
