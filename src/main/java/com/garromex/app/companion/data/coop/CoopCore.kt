/*
 * Declares the game operations the coop code calls as an interface; most return an Int whose
 * meaning the implementation defines, and prize's single flag defaults to false.
 */
package com.garromex.app.companion.data.coop

/**
 * The game-side operations the coop features call into.
 */

interface CoopCore {
    fun addMoney(amount: Int): Int

    fun evolve(slot: Int): Int

    fun giveMon(mon: ByteArray): Int

    fun joinKind(): Int

    fun joinTrainers(): IntArray

    fun onFreeField(): Boolean

    fun partnerFree(): Boolean

    fun prize(trainerId: Int, single: Boolean = false): Int

    fun removeItem(item: Int, count: Int): Int

    fun saveGame(): Int

    fun setTrainerFlag(trainerId: Int): Int

    fun whiteOut(): Int

    fun writePartyMon(slot: Int, mon: ByteArray): Int
}
