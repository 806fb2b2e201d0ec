package com.garromex.app.companion.coop.speed

/**
 * The four speed-sync messages.
 */
sealed interface SpeedMsg {
    /** "My menu has this speed up. Do you want it?" [id] ties the answer to the request it answers. */
    data class Request(val id: Int, val speed: Int) : SpeedMsg

    /** The partner's answer to a request. */
    data class Answer(val id: Int, val accepted: Boolean) : SpeedMsg

    /** Whether the sender is slowed. */
    data class Slowed(val on: Boolean) : SpeedMsg

    /**
     * The sender's current speed.
     */
    data class State(val speed: Int) : SpeedMsg
}
