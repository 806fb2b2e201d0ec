/*
 * Lets callers pull MgbaPartnerCore.self through a plain function value; may return null.
 */
package com.garromex.app

/** `MgbaPartnerCore::self` bound method reference. */
internal class CoopSelfRef(
  private val receiver: MgbaPartnerCore,
) : () -> IntArray? {
  override fun invoke(): IntArray? = receiver.self()
}
