/*
 * Adapts MgbaCore.pkReadBytes into a plain (address, size) to bytes function value.
 */
package com.garromex.app

/** `MgbaCore::pkReadBytes` bound method reference. */
internal class CoopReadBytesRef(
  private val receiver: MgbaCore,
) : (Long, Int) -> ByteArray {
  override fun invoke(addr: Long, size: Int): ByteArray = receiver.pkReadBytes(addr, size)
}
