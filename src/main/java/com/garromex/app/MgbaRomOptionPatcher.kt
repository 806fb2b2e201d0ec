/*
 * Passes ROM option patches and their removal straight to the core, keeping no state.
 */
package com.garromex.app

import com.garromex.app.companion.data.RomOptionPatcher

/** [RomOptionPatcher] binding over [MgbaCore]'s ROM patch calls. */
class MgbaRomOptionPatcher : RomOptionPatcher {
  /**
   * Returns pkRomPatch's Boolean unchanged.
   */
  override fun patch(
    expectAt: Long,
    expect: ByteArray,
    at: Long,
    value: ByteArray,
  ): Boolean = MgbaCore.pkRomPatch(expectAt, expect, at, value)

  override fun unpatch() = MgbaCore.pkRomUnpatch()
}
