package com.garromex.app

import com.garromex.app.game.RideCore

/** [RideCore] binding: thin pass-through to [MgbaCore]'s `pkRide*`
 *  calls — no state of its own. */
class MgbaRideCore : RideCore {
  /**
   * Frames, palette and width are forwarded unchanged; either array may be null.
   */
  override fun setRide(frames: ByteArray?, palette: ByteArray?, width: Int) =
    MgbaCore.pkRideSet(frames, palette, width)

  override fun showRide(on: Boolean) = MgbaCore.pkRideShow(on)
}
