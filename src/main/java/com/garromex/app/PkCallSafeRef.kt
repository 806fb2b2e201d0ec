/*
 * Asks the core's pkCallSafe on each invoke and returns its answer.
 */
package com.garromex.app

internal class PkCallSafeRef(private val receiver: MgbaCore) : () -> Boolean {
  override operator fun invoke() = receiver.pkCallSafe()
}
