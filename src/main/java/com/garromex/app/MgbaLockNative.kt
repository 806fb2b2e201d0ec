/*
 * Forwards each LockNative call to CoopLockNative, turning install's result into a Boolean that is
 * true only when it equals 1.
 */
package com.garromex.app

/** mgba-backed lock engine: delegates to CoopLockNative. */
object MgbaLockNative : LockNative {
    override fun install() = CoopLockNative.install() == 1
    override fun uninstall() = CoopLockNative.uninstall()
    override fun setActive(on: Boolean) = CoopLockNative.setActive(on)
    override fun held() = CoopLockNative.held()
    override fun go(id: Int) = CoopLockNative.go(id)
    override fun cancel() = CoopLockNative.cancel()
}
