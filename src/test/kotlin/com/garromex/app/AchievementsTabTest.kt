/*
 * Robolectric tests in landscape that drive the achievements UI three ways. The first opens the
 * game screen built by withKitGame, with the companion tabs set in Prefs. The second composes
 * AchievementsScreen directly in a bare ComponentActivity over a fixed in-memory session. The
 * third goes through the SettingsActivity sign-in form. Each test finds nodes by text or test tag
 * and checks the upper-cased texts on screen. Activities built here are torn down with
 * destroyAndSettle, so later tests in the sandbox still recompose.
 */
package com.garromex.app

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garromex.app.companion.Achievement
import com.garromex.app.companion.AchievementGame
import com.garromex.app.companion.AchievementPopup
import com.garromex.app.companion.AchievementsState
import com.garromex.app.companion.CompanionAchievements
import com.garromex.app.companion.ui.AchievementsScreen
import com.garromex.app.companion.ui.theme.AppTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Assert.assertNull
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

/** The companion's ACHIEVEMENTS tab on the app's RetroAchievements session, and its account page in the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class AchievementsTabTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Clears the kit registry and emulator core that withKitGame sets for the whole process, so no
     * later test starts with this kit enabled.
     */
    @After fun reset() = forgetKitGame()

    /** The stand-in runtime signs no one in, so the game screen's tab shows the session's not-signed-in state. */
    @Test
    fun theAchievementsTabShowsTheSessionsStateOnTheGameScreen() {
        // The tab list must be written before the game screen is built, and ACHIEVEMENTS must be
        // in it, or the tag tapped below does not exist.
        Prefs(RuntimeEnvironment.getApplication()).companionTabs = listOf("PARTY", "ACHIEVEMENTS")
        withKitGame(tmp, {}) { activity ->
            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-ACHIEVEMENTS")
            assertTrue(activity.upperTexts().toString(), "NOT SIGNED IN" in activity.upperTexts())
        }
    }

    /** A game's set lists its achievements under their sections; the filter LOCKED ONLY hides the unlocked one. */
    @Test
    fun theListShowsTheSetAndTheFilterKeepsTheLockedOnes() {
        val app = RuntimeEnvironment.getApplication()
        // Each achievement is worth 5 points, so the header's 5/10 PTS is one unlocked achievement
        // (5) out of two (10).
        fun achievement(id: Int, title: String, unlocked: Boolean) =
            Achievement(id, title, "", 5, unlocked, if (unlocked) "UNLOCKED" else "LOCKED", null, null, "", 0f, 0f, if (unlocked) 1 else 0, 0L)
        // The state never changes, popups never emit and retry does nothing, so the screen renders
        // only this one set.
        val session = object : CompanionAchievements {
            override val state = MutableStateFlow<AchievementsState?>(AchievementsState("tester", game = AchievementGame(1, "Test Quest", null),
                achievements = listOf(achievement(1, "First Step", true), achievement(2, "Long Road", false))))
            override val popups = emptyFlow<AchievementPopup>()
            override fun retry() = Unit
        }
        // Registers ComponentActivity with the package manager so that Robolectric can build it
        // without a manifest entry.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { AppTheme { AchievementsScreen(session) } }
        assertTrue(activity.upperTexts().toString(), listOf("TEST QUEST", "1 OF 2 UNLOCKED · SOFTCORE", "5/10 PTS", "FIRST STEP", "LONG ROAD").all { it in activity.upperTexts() })
        // The filter shows its current choice, ALL; tapping it offers LOCKED ONLY.
        activity.tapText("ALL")
        activity.tapText("LOCKED ONLY")
        assertTrue(activity.upperTexts().toString(), "LONG ROAD" in activity.upperTexts() && "FIRST STEP" !in activity.upperTexts())
        controller.pause().stop().destroyAndSettle()
    }

    /** Settings > RetroAchievements signs in through the session; the stand-in runtime refuses, and no token is kept. */
    @Test
    fun theAccountPageShowsTheRefusedSignIn() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        activity.tapText("RetroAchievements")
        // Editable fields are the nodes that carry a SetText action; zip fills them in screen
        // order, user name first, and leaves any extra field empty.
        val fields = activity.composeNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields.zip(listOf("tester", "secret")).forEach { (field, text) -> field.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
        activity.tapText("SIGN IN")
        assertTrue(activity.upperTexts().toString(), "RETROACHIEVEMENTS RUNTIME NOT PRESENT" in activity.upperTexts())
        // A null token shows that the refused sign-in stored nothing in Prefs.
        assertNull(activity.prefs.raToken)
        controller.pause().stop().destroyAndSettle()
    }
}
