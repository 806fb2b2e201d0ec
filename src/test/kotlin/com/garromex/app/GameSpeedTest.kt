package com.garromex.app

import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The game screen runs at its runtime's speed (smart fast forward in a battle), paced by the game's frame pacer. */
@RunWith(RobolectricTestRunner::class)
class GameSpeedTest {
    @get:Rule val tmp = TemporaryFolder()

    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    @After fun reset() {
        prefs.apply { ffToggled = false; ffMaxSpeed = 0f }
        forgetKitGame()
    }

    /** Turns fast forward on at [max] with the FF key, runs [body], and turns it off again. */
    private fun fastForward(activity: GarroMexActivity, max: Float, body: () -> Unit) {
        prefs.ffMaxSpeed = max
        activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.FF_TOGGLE, true))
        try {
            body()
        } finally {
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.FF_TOGGLE, true))
        }
    }

    @Test
    fun smartFastForwardRunsAtOneWhileTheBattleWaitsForAnAction() = withKitGame(tmp, {}) { activity ->
        val cfg = gen3TestRam(bagPocketCount = 1)
        fastForward(activity, 2f) {
            waitFor { activity.engine.rate == 2f }
            // The player's battler waits at the action prompt.
            putRam(cfg.battlerControllerFuncs, 4 to cfg.handleInputChooseAction)
            try {
                waitFor { activity.engine.rate == 1f }
            } finally {
                putRam(cfg.battlerControllerFuncs, 4 to 0)
            }
            waitFor { activity.engine.rate == 2f }
        }
    }

    @Test
    fun theSpeedCycleKeyStepsTheGameSpeed() = withKitGame(tmp, {}) { activity ->
        activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.SPEED_CYCLE, true))
        waitFor { activity.engine.rate == 1.5f }
    }

    /** The touch FF button runs fast while held; a tap (under 300 ms) turns fast forward on until the next tap. */
    @Test
    fun theTouchFfButtonRunsFastWhileHeldAndATapTogglesIt() = withKitGame(tmp, {}) { activity ->
        prefs.ffMaxSpeed = 2f
        activity.onTouchAction(TouchButton.FF, true)
        waitFor { activity.engine.rate == 2f }
        Thread.sleep(400)
        activity.onTouchAction(TouchButton.FF, false)
        waitFor { activity.engine.rate == 1f }
        assertFalse(prefs.ffToggled)
        activity.onTouchAction(TouchButton.FF, true)
        activity.onTouchAction(TouchButton.FF, false)
        assertTrue(prefs.ffToggled)
        waitFor { activity.engine.rate == 2f }
    }

    @Test
    fun aTickAfterAStallCatchesUpThreeFramesAtMost() = withKitGame(tmp, {}) { activity ->
        waitFor { activity.engine.rate == 1f }
        val shown = activity.engine.onFrame
        var frames = 0
        var stalled = false
        val caughtUp = LinkedBlockingQueue<Int>()
        activity.engine.onFrame = { last ->
            frames++
            if (last) {
                if (stalled) caughtUp.add(frames)
                stalled = false
                frames = 0
            }
            shown?.invoke(last)
        }
        try {
            // Half a second without frames between two ticks (a job on the emulator thread): the pacer owes 30 frames and runs 3.
            activity.engine.postToEmu { Thread.sleep(500); frames = 0; stalled = true }
            assertEquals(3, caughtUp.poll(10, TimeUnit.SECONDS))
        } finally {
            activity.engine.onFrame = shown
        }
    }
}
