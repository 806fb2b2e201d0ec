package com.garromex.app.companion

import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.flyFinish
import com.garromex.app.companion.data.flyStart
import com.garromex.app.companion.data.flyTargets
import com.garromex.app.game.GameSession

/**
 * Classic mode's fly. [canFly] requires the field-item support to
 * report Fly and the `classicFly` finding; [targets] are read through
 * the same [FieldItemUse] path as every other field item, and [fly]
 * re-checks that the issuing session is still current, runs
 * [flyStart], waits for the field to answer ([flyFinish]) and delivers
 * the result only if the session is still current. A successful start
 * hands flight back to the game through [handedOver].
 */
class ClassicFlyAction(
    private val items: FieldItemUse,
    private val support: () -> FieldItemSupport?,
    private val session: () -> GameSession?,
    private val handedOver: () -> Unit = {},
) : FlyAction {
    override fun canFly(): Boolean = support()?.let { s -> s.canFly && s.fns.classicFly } == true

    override fun targets(done: (FlyTargets) -> Unit) {
        items.onGame(FlyTargets(FlyResult.FAILED), done) { s, game, party ->
            if (s.canFly) flyTargets(s.fns, party, game) else FlyTargets(FlyResult.FAILED)
        }
    }

    override fun fly(
        mapsec: Int,
        targets: FlyTargets,
        done: (FlyResult) -> Unit,
    ) {
        // The session is captured before the game work runs, so a result from a session that was
        // replaced in the meantime can be recognised and dropped. With no session, the call fails
        // at once.
        val issuing = session() ?: return done(FlyResult.FAILED)
        // An OK start does not call done here: it goes to handedOver, and done follows later from
        // the field callback. Any other result reaches done directly.
        items.onGame(FlyResult.FAILED, { result ->
            if (result == FlyResult.OK) handedOver() else done(result)
        }) { s, game, party ->
            if (session() !== issuing || !s.canFly || !s.fns.classicFly) {
                // Fly support can change between the call and this run, so it is checked again
                // here. Nothing is started unless the issuing session is still current and Fly and
                // classicFly are still reported.
                FlyResult.FAILED
            } else {
                val result = flyStart(s.fns, mapsec, targets, party, game)
                Logs.i("fly to $mapsec: $result")
                if (result == FlyResult.OK) {
                    // The field is only awaited after flyStart reports OK.
                    issuing.requestField(false, 30) { field, leftField ->
                        // leftField: the game left the field during the fade
                        val ok = flyFinish(s.fns, mapsec, targets, field, leftField)
                        Logs.i(
                            "fly to $mapsec: " +
                                when {
                                    ok -> "flying"
                                    leftField ->
                                        "the game left the field during the fade, not taken"
                                    else -> "failed, field handed back"
                                },
                        )
                        // The final result is dropped if the issuing session is no longer current.
                        items.deliverIfCurrent(issuing) {
                            done(
                                when {
                                    ok -> FlyResult.OK
                                    // Leaving the field during the fade is reported as NOT_NOW
                                    // rather than FAILED.
                                    leftField -> FlyResult.NOT_NOW
                                    else -> FlyResult.FAILED
                                },
                            )
                        }
                    }
                }
                result
            }
        }
    }
}
