/*
 * Display callbacks: an offer prompt with seconds left, a link wait, a text notice, and clearing.
 */
package com.garromex.app.companion.data.coop

interface CoopPartnerUi {
    fun prompt(offer: CoopBattleMsg.Offer, secondsLeft: Int)

    fun linkWait(secondsLeft: Int)

    fun notice(text: String)

    fun clear()
}
