package com.garromex.app.game

/** Overworld follower Pokémon controls exposed by an emulator core. */
interface FollowerCore {
    /** Show or hide the follower. */
    fun showFollower(on: Boolean)

    /** Set the follower's sprite: [frames] are the packed tiles and
     *  [palette] its colours. */
    fun setFollower(frames: ByteArray?, palette: ByteArray?)
}
