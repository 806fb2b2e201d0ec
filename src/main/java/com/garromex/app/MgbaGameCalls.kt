package com.garromex.app

import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.InProcessReader

/** [GameCalls] binding: forwards in-game calls and memory/ROM access to
 *  [MgbaCore]; memory reads go through [InProcessReader]. */
class MgbaGameCalls : GameCalls {
  /**
   * Arguments reach the core in order a0 to a3; the Long result is returned untouched.
   */
  override fun call(fn: Long, a0: Int, a1: Int, a2: Int, a3: Int): Long =
    MgbaCore.pkCall(fn, a0, a1, a2, a3)

  override fun call6(fn: Long, a0: Int, a1: Int, a2: Int, a3: Int, a4: Int, a5: Int): Long =
    MgbaCore.pkCall6(fn, a0, a1, a2, a3, a4, a5)

  /**
   * Reads go through InProcessReader, not MgbaCore.
   */
  override fun read(addr: Long, len: Int): ByteArray = InProcessReader.readCoreMemory(addr, len)

  override fun write(addr: Long, bytes: ByteArray): Boolean = MgbaCore.pkWriteBytes(addr, bytes)

  override fun rom(off: Long, len: Int): ByteArray? = MgbaCore.pkRomRead(off, len)

  override fun gbCallAt(at: Int, fn: Int, a: Int, b: Int, hl: Int): Boolean =
    MgbaCore.pkGbCallAt(at, fn, a, b, hl)
}
