package com.garromex.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.FeatureTips
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.TipId
import com.garromex.app.companion.TipScheduler
import com.garromex.app.companion.ui.featureTipText
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The game screen starts the feature tips: after a minute on the field (with half an hour played)
 * a due tip's card shows over the game; trying it does what the tip shows, and a tip left alone
 * closes when the card's countdown runs out. The tip's record is kept in the settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class GameTipsTest {
    @get:Rule val tmp = TemporaryFolder()

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("garromex", Context.MODE_PRIVATE)

    @After fun reset() {
        forgetKitGame()
        ShadowChoreographer.setPaused(false)
    }

    @Test
    fun theQuickMenuTipShowsItsKeysAndOpensTheQuickMenu() {
        prefs.edit().putLong("tips_field_millis", 1_800_000L).commit()
        withKitGame(tmp, onePartyMember) { activity ->
            assertEquals(TipId.QUICK_MENU, settleOnTheField(activity))
            assertTrue("its key caption", activity.texts().any { it.equals("BUTTON_SELECT+BUTTON_START", true) })
            activity.tap("OPEN IT")
            assertTrue("the quick menu opened", activity.texts().any { it.equals("SAVE STATE", true) })
            assertEquals("answered", "true", prefs.getString("tip_quick_menu", null)!!.split(',')[2])
        }
    }

    /** With no key on the quick menu, its touch button (MENU) counts as its control: the QUICK_MENU tip still comes. */
    @Test
    fun theTouchMenuButtonCountsForTheQuickMenuTip() {
        val app = RuntimeEnvironment.getApplication()
        prefs.edit().putLong("tips_field_millis", 1_800_000L).commit()
        Hotkeys.clearBinding(app.controlsDir, Hotkeys.Action.QUICK_MENU)
        try {
            withKitGame(tmp, onePartyMember) { activity -> assertEquals(TipId.QUICK_MENU, settleOnTheField(activity)) }
        } finally {
            Hotkeys.resetBindings(app.controlsDir)
        }
    }

    @Test
    fun aTipLeftAloneClosesWhenItsCountdownRunsOut() {
        // No quick-menu actions: the QUICK_MENU tip is not offered, the HUD tip comes instead.
        prefs.edit().putLong("tips_field_millis", 1_800_000L).putString("quick_menu_actions", "").commit()
        withKitGame(tmp, onePartyMember) { activity ->
            assertEquals(TipId.HUD, settleOnTheField(activity))
            assertTrue("the card over the game", activity.texts().any { it.equals(featureTipText(TipId.HUD).title, true) })
            idle(Duration.ofSeconds(14))
            assertEquals("still counting down", TipId.HUD, FeatureTips.scheduler?.current)
            idle(Duration.ofSeconds(2))
            assertNull("closed by the countdown", FeatureTips.scheduler?.current)
            val (shows, shownAt, done) = prefs.getString("tip_hud", null)!!.split(',')
            assertEquals("shown once, not answered", listOf("1", "false"), listOf(shows, done))
            // Both stamps are field time, which the session counts at its ticks (every 500 ms). The
            // card's 15 s countdown runs on the frame clock from the card's first frame and ends
            // between two ticks, so the close is stamped within a tick or so of 15 s.
            val closedAfter = prefs.getLong("tips_last_closed_at", -1) - shownAt.toLong()
            assertTrue("closed $closedAfter ms after it showed", closedAfter in TipScheduler.SHOW_MS - 500..TipScheduler.SHOW_MS + 1_000)
        }
    }

    /** Early in a save (one creature, a few samples in the game) the game asks once, over the game, whether to play without spoilers; NO SPOILERS keeps that choice. */
    @Test
    fun theSpoilerAskShowsEarlyInASaveAndNoSpoilersHidesThem() {
        // Frames run as the clock moves (see settleOnTheField), so the card's 15 s countdown does not run out in one step.
        ShadowChoreographer.setPaused(true)
        withKitGame(tmp, onePartyMember) { activity ->
            waitFor { "PLAY WITHOUT SPOILERS?" in activity.upperTexts() }
            activity.tapText("NO SPOILERS")
            assertTrue("spoilers hidden", Spoilers.hiding)
        }
    }

    /**
     * Holds the game on the field and runs the main looper in half-second steps until a tip shows;
     * returns it. Robolectric otherwise draws a frame whenever one is asked, moving its clock on by
     * a frame each time, so a card's whole countdown would run inside one step: its frames are
     * drawn as the clock moves instead.
     */
    private fun settleOnTheField(activity: GarroMexActivity): TipId? {
        ShadowChoreographer.setPaused(true)
        // The stand-in core reports no field state: hold the game and say it is on the field.
        activity.engine.held = true
        Thread.sleep(200)
        activity.engine.onField.value = true
        var steps = 0
        while (FeatureTips.scheduler?.current == null && steps++ < 240) idle(Duration.ofMillis(500))
        return FeatureTips.scheduler?.current
    }

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    private fun GarroMexActivity.texts(): List<String> =
        composeNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun GarroMexActivity.tap(label: String) {
        var n: SemanticsNode? = composeNodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals(label, true) }
        }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }
}
