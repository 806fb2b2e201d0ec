/*
 * Turns the in-process reader's memory read into an (address, length) -> bytes function.
 */
package com.garromex.app

import com.garromex.app.companion.data.InProcessReader

internal class FieldStepReadRef(private val receiver: InProcessReader) :
  (Long, Int) -> ByteArray {
  override operator fun invoke(p1: Long, p2: Int) = receiver.readCoreMemory(p1, p2)
}
