/*
 * Forwards an address and bytes to pkWriteBytes and returns its Boolean result.
 */
package com.garromex.app

internal class FieldStepPkWriteBytesRef(private val receiver: MgbaCore) :
  (Long, ByteArray) -> Boolean {
  override operator fun invoke(p1: Long, p2: ByteArray) = receiver.pkWriteBytes(p1, p2)
}
