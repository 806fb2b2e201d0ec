package com.garromex.app

/** `GarroMexCoopEmu::post` bound method reference. */
internal class CoopEmuPostRef(
  private val receiver: GarroMexCoopEmu,
) : (() -> Unit) -> Unit {
  /**
   * Lets awaitCoopFrame post through GarroMexCoopEmu.post, which drops the job when there is no
   * engine.
   */
  override fun invoke(p1: () -> Unit) {
    receiver.post(p1)
  }
}
