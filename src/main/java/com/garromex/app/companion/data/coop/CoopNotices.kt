/*
 * Fixed player-facing messages; the change queue passes some of these to its notice callback when
 * a change is refused, fails or is dropped.
 */
package com.garromex.app.companion.data.coop

/** The words this co-op feature shows the player, kept in one place. */
object CoopNotices {
    const val UNDONE = "THE LINK DROPPED. THE BATTLE WAS UNDONE."

    const val PARTNER_LEFT = "YOUR PARTNER LEFT. THE BATTLE WAS UNDONE."

    const val START_FAILED = "THE BATTLE COULD NOT START TOGETHER."

    /**
     * Shown when the backup before the first save fails, or when the core's save answers 0 or -2.
     */
    const val SAVE_FAILED = "THE GAME COULD NOT BE SAVED."

    const val NO_ROOM = "NO ROOM FOR THE CAUGHT POKEMON."

    const val CHANGES_DROPPED = "SOME CHANGES COULD NOT BE APPLIED."

    const val STORY_CALLED_OFF = "THE TEAM BATTLE WAS CALLED OFF."

    const val STORY_ARMED = "YOU JOINED. TALK TO THE TRAINER."
}
