/*
 * Models each screen of the level-up flow as a sealed subtype, so a when over a step can be
 * checked for exhaustiveness, with each subtype holding just the data its screen shows.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.LevelUpChoice
import com.garromex.app.companion.data.LevelUpOffer
import com.garromex.app.companion.data.LevelUpScope
import com.garromex.app.companion.data.LevelUpSession
import com.garromex.app.companion.data.MoveQuestion
import kotlin.ranges.IntRange

// One step of the level-up flow and the data it shows.
sealed class LevelUpStep {
    class Ask(
        val offer: LevelUpOffer,
        val session: LevelUpSession,
        val question: MoveQuestion,
    ) : LevelUpStep()

    /**
     * range bounds the levels this step offers for picking.
     */
    class PickLevel(
        val offer: LevelUpOffer,
        val scope: LevelUpScope,
        val range: IntRange,
    ) : LevelUpStep()

    class Target(
        val offer: LevelUpOffer,
        val scope: LevelUpScope,
    ) : LevelUpStep()

    class Who(
        val offer: LevelUpOffer,
    ) : LevelUpStep()

    /**
     * The only step without a LevelUpOffer, and it carries just a message.
     */
    class Notice(
        val message: String,
    ) : LevelUpStep()

    class Confirm(
        val offer: LevelUpOffer,
        val choice: LevelUpChoice,
        val ask: Boolean,
    ) : LevelUpStep()

    class Moves(
        val offer: LevelUpOffer,
        val choice: LevelUpChoice,
    ) : LevelUpStep()

    class Planning(
        val offer: LevelUpOffer,
        val scope: LevelUpScope,
        val level: Int,
    ) : LevelUpStep()
}
