package com.garromex.app

import com.garromex.app.game.FollowerCore

/** [FollowerCore] binding: thin pass-through to [MgbaCore]'s
 *  `pkFollower*` calls — no state of its own. */
class MgbaFollowerCore : FollowerCore {
  /**
   * Frames and palette may be null; both are forwarded unchanged to the core.
   */
  override fun setFollower(frames: ByteArray?, palette: ByteArray?) =
    MgbaCore.pkFollowerSet(frames, palette)

  override fun showFollower(on: Boolean) = MgbaCore.pkFollowerShow(on)
}
