package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import com.garromex.app.companion.DsLayout
import com.garromex.app.companion.data.SnapshotView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** The game screen's DS jobs: the touch screen's window, the battle's bottom screen and the frame skip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class GameScreenDsJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Starts a DS game as the library does, [code] in its header, and runs [body] on its screen. */
    private fun play(code: String, options: android.os.Bundle? = null, body: (GarroMexActivity) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        val rom = tmp.newFile("game.nds").apply { writeBytes(ByteArray(0x400).also { code.toByteArray().copyInto(it, 0x0C) }) }
        val intent = Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent, options).setup()
        try {
            body(controller.get())
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    private fun closeButtons(activity: GarroMexActivity) =
        activity.composeNodes().filter { "Close the touch screen" in words(it) }

    @Test
    fun oneScreenOpensTheTouchScreenInAWindowAndItsCloseButtonDropsTheFocus() = play("IPKE") { activity ->
        // ONE SCREEN (the layout by default) leaves a followed game's touch screen out.
        assertTrue(closeButtons(activity).isEmpty())
        activity.toggleDsTouch()
        click(closeButtons(activity).single())
        assertFalse(activity.bottomFocus.value)
        assertTrue(closeButtons(activity).isEmpty())
    }

    /** The touch screen's window opens in the room the touch buttons leave: below the shoulder buttons and the top row. */
    @Test
    fun theTouchScreensWindowOpensBelowTheTopTouchButtons() = play("IPKE") { activity ->
        activity.toggleDsTouch()
        // Its close button stands at the window's top edge; sideways the touch buttons lie over the whole screen.
        val top = closeButtons(activity).single().boundsInWindow.top
        val controls = activity.touchControls
        val topRow = controls.buttonRects().filter { it.centerY() < controls.height / 2 }.maxOf { it.bottom }
        assertTrue("the window at $top, the top buttons down to $topRow", top >= topRow)
    }

    /** DS LAYOUT steps to the next layout, kept in the settings, and arranges the screens anew: SIDE BY SIDE puts the touch screen beside the game. */
    @Test
    fun theDsLayoutHotkeyStepsToTheNextLayoutAndArrangesTheScreensAnew() = play("IPKE") { activity ->
        val touch = checkNotNull(activity.screen.viewport.dsTouch)
        assertEquals(0, touch.width)
        activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.DS_LAYOUT, true))
        // The next frame lays the screens out.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(DsLayout.SIDE_BY_SIDE, Prefs(activity).dsLayout)
        assertTrue(touch.width > 0)
        assertTrue((touch.left + touch.right) / 2 > activity.view.right)
    }

    @Test
    fun aDsBattleWaitingForTheTouchScreenClosesTheCompanionUntilItEnds() = play("XXXX") { activity ->
        // No samples from here (a held engine still runs its jobs, the samples among them): they would stand in for the views below.
        checkNotNull(activity.companion).runtime.quiesce()
        Thread.sleep(100)
        // The start's delayed work runs first, so only the battle moves the companion window below.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        val telemetry = checkNotNull(activity.companion).telemetry
        activity.onCompanionWindow(true)
        telemetry.showCached(SnapshotView(connected = true, battleInputState = 1))
        waitFor { !activity.companionOpen.value }
        telemetry.showCached(SnapshotView(connected = true))
        waitFor { activity.companionOpen.value }
    }

    @Test
    fun aDsGamesFramesReachItsFrameSkip() = play("XXXX") { activity ->
        val fresh = DsFrameSkip().describe()
        waitFor { activity.dsFrameSkip.describe() != fresh }
        // The stand-in core's frames cost far less than the budget: every frame is drawn.
        assertEquals(0, activity.dsFrameSkip.skip)
        assertNotEquals(fresh, activity.dsFrameSkip.describe())
    }

    /** A second display takes a DS game's bottom screen, covered by the holder, which hands its keys to the game; leaving takes both back. */
    @Test
    fun aSecondDisplayTakesTheBottomScreenUnderTheHolder() {
        val id = ShadowDisplayManager.addDisplay("w400dp-h300dp")
        try {
            lateinit var shown: DualScreenPresentation
            lateinit var holder: org.robolectric.android.controller.ActivityController<SecondScreenHolder>
            // An activity's own context, as on a device, so the game can ask which display it is on.
            System.setProperty("robolectric.createActivityContexts", "true")
            play("XXXX") { activity ->
                shown = ShadowDialog.getShownDialogs().filterIsInstance<DualScreenPresentation>().single()
                assertTrue(shown.isShowing)
                assertEquals(id, shown.display.displayId)
                val started = generateSequence { shadowOf(activity).nextStartedActivity }
                    .first { it.component?.className == SecondScreenHolder::class.java.name }
                holder = Robolectric.buildActivity(SecondScreenHolder::class.java, started).setup()
                holder.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
                assertTrue(activity.input.isKeyHeld(KeyEvent.KEYCODE_BUTTON_A))
            }
            assertFalse(shown.isShowing)
            assertTrue(holder.get().isFinishing)
            holder.pause().stop().destroy()
        } finally {
            System.clearProperty("robolectric.createActivityContexts")
            ShadowDisplayManager.removeDisplay(id)
        }
    }

    /** A DS game started on the second display opens again on the main one, its ROM with it, and this one closes. */
    @Test
    fun aGameStartedOnTheSecondDisplayOpensAgainOnTheMainOne() {
        val id = ShadowDisplayManager.addDisplay("w400dp-h300dp")
        try {
            play("XXXX", android.app.ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle()) { activity ->
                val again = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
                assertEquals(activity.intent.data, again.intent.data)
                assertEquals(0, android.app.ActivityOptions.fromBundle(again.options).launchDisplayId)
                assertTrue(activity.isFinishing)
            }
        } finally {
            ShadowDisplayManager.removeDisplay(id)
        }
    }
}
