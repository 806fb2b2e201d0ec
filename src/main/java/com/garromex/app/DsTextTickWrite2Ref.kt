/*
 * Passes each call straight to the receiver's pkNdsCodeWrite and returns what it reports.
 */
package com.garromex.app

internal class DsTextTickWrite2Ref(private val receiver: MgbaCore) : (Long, ByteArray) -> Boolean {
  override operator fun invoke(p1: Long, p2: ByteArray) = receiver.pkNdsCodeWrite(p1, p2)
}
