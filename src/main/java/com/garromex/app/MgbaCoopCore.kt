/*
 * Implements CoopCore by forwarding every call, with arguments unchanged, to the matching MgbaCore
 * pkCoop function, so join, party, item, money, trainer-flag, evolution and save work all happens
 * on the native side. The class keeps no state and imposes no call order of its own; each result
 * is the native return value as given.
 */
package com.garromex.app

import com.garromex.app.companion.data.coop.CoopCore

/**
 * [CoopCore] backed by the mGBA core's native calls.
 */
class MgbaCoopCore : CoopCore {
    override fun joinKind(): Int = MgbaCore.pkCoopJoinKind()

    override fun joinTrainers(): IntArray = MgbaCore.pkCoopJoinTrainers()

    override fun partnerFree(): Boolean = MgbaCore.pkCoopPartnerFree()

    override fun giveMon(mon: ByteArray): Int = MgbaCore.pkCoopGiveMon(mon)

    override fun removeItem(item: Int, count: Int): Int = MgbaCore.pkCoopRemoveItem(item, count)

    override fun setTrainerFlag(trainerId: Int): Int = MgbaCore.pkCoopSetTrainerFlag(trainerId)

    override fun prize(trainerId: Int, single: Boolean): Int = MgbaCore.pkCoopPrize(trainerId, single)

    override fun addMoney(amount: Int): Int = MgbaCore.pkCoopAddMoney(amount)

    /**
     * Neither the slot nor the byte array is checked here before the native write.
     */
    override fun writePartyMon(slot: Int, mon: ByteArray): Int = MgbaCore.pkCoopWritePartyMon(slot, mon)

    override fun whiteOut(): Int = MgbaCore.pkCoopWhiteOut()

    override fun evolve(slot: Int): Int = MgbaCore.pkCoopEvolve(slot)

    override fun saveGame(): Int = MgbaCore.pkCoopSaveGame()

    override fun onFreeField(): Boolean = MgbaCore.pkCoopOnFreeField()
}
