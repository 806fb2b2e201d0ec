package com.garromex.app

import com.garromex.app.game.PlayerLookCore

/** [PlayerLookCore] binding: thin pass-through to [MgbaCore]'s ROM block
 *  and palette calls — no state of its own. */
class MgbaPlayerLook : PlayerLookCore {
  override fun replaceLookBlocks(
    addresses: IntArray,
    lengths: IntArray,
    crcs: IntArray,
    data: ByteArray,
  ): Int {
    // No blocks: drop any installed replacement instead of installing an empty set.
    if (addresses.isEmpty()) {
      MgbaCore.pkRomUnblock()
      // The unblock path always reports 0, whatever was installed before.
      return 0
    }
    // The four arrays go to pkRomBlocks as given, and its count is returned unchanged.
    return MgbaCore.pkRomBlocks(addresses, lengths, crcs, data)
  }

  override fun repaletteLook(
    from: ByteArray,
    to: ByteArray,
  ): Int = MgbaCore.pkRepalette(from, to)

  override fun refreshLook(palette: ByteArray?): Boolean = MgbaCore.pkLookRefresh(palette)
}
