/*
 * Sends fly requests to the Game Boy field actions when they report available, and otherwise to
 * the GBA route. Every OK result calls flyUsed before the caller's callback.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets

/** Routes fly requests to Game Boy field actions when available, otherwise to the GBA path; reports successful flights. */
internal class GameFlyAction(
    private val gameBoy: () -> GameBoyFieldActions?,
    private val classic: FlyAction,
    private val gbaAvailable: () -> Boolean,
    private val flight: () -> GameFlight?,
    private val beforeGbaFly: () -> Unit = {},
    private val flyUsed: () -> Unit,
) : FlyAction {
    override fun canFly(): Boolean = gameBoy()?.available == true || gbaAvailable()
    override fun targets(done: (FlyTargets) -> Unit) {
        gameBoy()?.takeIf { it.available }?.targets(done) ?: classic.targets(done)
    }

    override fun fly(mapsec: Int, targets: FlyTargets, done: (FlyResult) -> Unit) {
        val countedDone: (FlyResult) -> Unit = { result ->
            if (result == FlyResult.OK) flyUsed()
            done(result)
        }
        gameBoy()?.takeIf { it.available }?.let { it.fly(mapsec, targets, countedDone); return }
        // When neither route is available, this fails without calling beforeGbaFly.
        if (!gbaAvailable()) { done(FlyResult.FAILED); return }
        beforeGbaFly()
        // Without a GameFlight, the classic action flies directly.
        flight()?.flyTo(mapsec, targets, classic, countedDone) ?: classic.fly(mapsec, targets, countedDone)
    }
}
