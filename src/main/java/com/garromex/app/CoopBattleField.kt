package com.garromex.app

import com.garromex.app.companion.data.coop.CoopJoinRules

/** What co-op battles read from the running game: the two players' spots, the party, the foe. */
interface CoopBattleField {
    /** This player's map spot, or null when the game gives no valid position. */
    fun mySpot(): CoopJoinRules.Spot?

    /** The partner's last reported map spot, or null. */
    fun partnerSpot(): CoopJoinRules.Spot?

    /** This player's party as 100-byte records. */
    fun hostParty(): List<ByteArray>

    /** Species of the lead foe, 0 when unknown. */
    fun foeSpecies(): Int

    /** The display title of a trainer, or null when it cannot be read. */
    fun trainerTitle(trainerId: Int): String?

    /** The story fight at this player's spot. */
    fun storyAt(): CoopJoinRules.StoryAt
}
