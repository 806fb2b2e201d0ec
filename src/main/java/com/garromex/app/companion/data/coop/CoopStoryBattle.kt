package com.garromex.app.companion.data.coop

/** Decides whether a story battle may be joined. */
fun interface CoopStoryBattle {
    /**
     * NONE returns false for every event.
     */
    fun joinable(event: StoryEvent): Boolean

    companion object {
        /** Default: no story battle is joinable. */
        val NONE = CoopStoryBattle { false }
    }
}
