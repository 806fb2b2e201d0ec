package com.garromex.app.companion.data.coop

/**
 * Everything the engine needs from the paired game that is not the link itself.
 */
interface CoopLinkEnv {
    /** This game's own identity. */
    fun identity(): CoopIdentity

    /** This game's own party as save blocks. */
    fun party(): List<ByteArray>

    /** The partner's display name. */
    fun partnerName(): String

    /** The species of the foe. */
    fun foeSpecies(): Int

    /** Whether this game is ready. */
    fun selfReady(): Boolean

    /**
     * False unless an implementation overrides it, like the other defaulted members here.
     */
    fun playTogetherOnly(): Boolean = false

    /** Where this game stands in a story battle; none by default. */
    fun storyAt(): CoopJoinRules.StoryAt = CoopJoinRules.StoryAt.NONE

    /** This pairing's key; empty by default. */
    fun pairKey(): String = ""

    /** A line for the log. */
    fun log(text: String) {}
}
