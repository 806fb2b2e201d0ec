package com.garromex.app

/** `MgbaCore::pkReadBytes` bound method reference. */
internal class CoopReadBytesRef(
  private val receiver: MgbaCore,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    MgbaCore::class.java,
    "pkReadBytes",
    "pkReadBytes(JI)[B",
    0,
  ), (Long, Int) -> ByteArray {
  /**
   * Arity 2: address as Long and byte count as Int, matching the descriptor (JI)[B.
   */
  override fun invoke(addr: Long, size: Int): ByteArray = receiver.pkReadBytes(addr, size)
}
