package com.garromex.app

import com.garromex.app.companion.data.EmulatorCore

/** mgba core backend: the shared JNI doubles as the emulator-core seam. */
object MgbaEmulatorCore : EmulatorCore {
    /**
     * Each override forwards straight to MgbaCore, so first use here also triggers the native
     * library load.
     */
    override fun readBytes(addr: Long, len: Int) = MgbaCore.pkReadBytes(addr, len)
    override fun readInto(addr: Long, dst: ByteArray) = MgbaCore.pkReadInto(addr, dst)
    override fun romCode() = MgbaCore.pkRomCode()
    override fun romSize() = MgbaCore.pkRomSize()
    override fun platform() = MgbaCore.pkPlatform()
    override fun romRead(off: Long, len: Int) = MgbaCore.pkRomRead(off, len)
}
