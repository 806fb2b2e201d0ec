package com.garromex.app

import com.garromex.app.game.FlightCore

/** [FlightCore] binding: a thin pass-through to [MgbaCore]'s `pkFlight*`
 *  calls — no state of its own. */
class MgbaFlightCore : FlightCore {
  /**
   * Nullable words pass straight through, so MgbaCore decides what null means.
   */
  override fun configureFlight(words: IntArray?) = MgbaCore.pkFlightConfigure(words)
  override fun flightTakeOff(): Int = MgbaCore.pkFlightTakeOff()
  override fun flightLand() = MgbaCore.pkFlightLand()
  override fun setFlightRoute(directions: ByteArray): Int = MgbaCore.pkFlightRoute(directions)
  override fun setFlightArea(bits: ByteArray?) = MgbaCore.pkFlightArea(bits)
  /**
   * Both getters query the core on every access; nothing is cached here.
   */
  override val flightAreaTurned: Boolean get() = MgbaCore.pkFlightAreaTurned()
  override val flightState: Int get() = MgbaCore.pkFlightState()
}
