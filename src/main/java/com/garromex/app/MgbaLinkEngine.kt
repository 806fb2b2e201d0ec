/*
 * Implements CoopLinkEngine by forwarding each call to the matching MgbaCore coop function, mostly
 * one to one. install chains two native installs, refused joins two native refusal texts, and diag
 * replaces a null result with an empty string.
 */
package com.garromex.app

import com.garromex.app.companion.data.coop.CoopLinkEngine

/** mgba-backed link impl: the shared JNI IS the coop seam here. */
class MgbaLinkEngine : CoopLinkEngine {
    override fun take() = MgbaCore.pkCoopLinkTake()
    override fun give(block: ByteArray) = MgbaCore.pkCoopLinkGive(block)
    override fun state() = MgbaCore.pkCoopLinkState()
    override fun badBlocks() = MgbaCore.pkCoopLinkBadBlocks()
    /**
     * orEmpty maps a null from pkCoopLinkDiag to "", so diag never returns null.
     */
    override fun diag() = MgbaCore.pkCoopLinkDiag().orEmpty()
    override fun leave(blackout: Boolean) = MgbaCore.pkCoopLinkLeave(blackout)
    override fun result() = MgbaCore.pkCoopLinkResult()
    override fun caught() = MgbaCore.pkCoopLinkCaught()
    override fun resetBridge() = MgbaCore.pkCoopLinkReset()
    override fun settled() = MgbaCore.pkCoopOnFreeField()
    /**
     * `&&` short-circuits: if pkCoopInstall returns false, pkCoopLinkInstall is never called and
     * install returns false.
     */
    override fun install() = MgbaCore.pkCoopInstall() && MgbaCore.pkCoopLinkInstall()
    /**
     * Both natives are called on every call. For example, texts X and Y give "check: X; bridge:
     * Y".
     */
    override fun refused(): String =
        "check: ${MgbaCore.pkCoopRefused()}; bridge: ${MgbaCore.pkCoopLinkRefused()}"
    override fun hostHold() = MgbaCore.pkCoopLinkHostHold()
    override fun hostGo(name: ByteArray, gender: Int, otId: Int) =
        MgbaCore.pkCoopLinkHostGo(name, gender, otId)
    override fun partnerGo(kind: Int, trainerA: Int, trainerB: Int, name: ByteArray, gender: Int, otId: Int) =
        MgbaCore.pkCoopLinkPartnerGo(kind, trainerA, trainerB, name, gender, otId)
    override fun storyArm(trainerId: Int) = MgbaCore.pkCoopStoryArm(trainerId)
    override fun storyState() = MgbaCore.pkCoopStoryState()
    override fun storyGo(master: Boolean, name: ByteArray, gender: Int, otId: Int) =
        MgbaCore.pkCoopStoryGo(master, name, gender, otId)
    override fun storyCancel() = MgbaCore.pkCoopStoryCancel()
    override fun storyDisarm() = MgbaCore.pkCoopStoryDisarm()
    override fun releaseScript() = MgbaCore.pkCoopReleaseScript()
}
