/*
 * Forwards a Long and a byte array to pkNdsCodeWrite, returning its Boolean result.
 */
package com.garromex.app

internal class DsTextTickWrite1Ref(private val receiver: MgbaCore) : (Long, ByteArray) -> Boolean {
  override operator fun invoke(p1: Long, p2: ByteArray) = receiver.pkNdsCodeWrite(p1, p2)
}
