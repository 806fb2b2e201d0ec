package com.garromex.app

/** `MgbaPartnerCore::self` bound method reference. */
internal class CoopSelfRef(
  private val receiver: MgbaPartnerCore,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    MgbaPartnerCore::class.java,
    "self",
    "self()[I",
    0,
  ), () -> IntArray {
  /**
   * Returns whatever IntArray self() yields on the bound core.
   */
  override fun invoke(): IntArray = receiver.self()
}
