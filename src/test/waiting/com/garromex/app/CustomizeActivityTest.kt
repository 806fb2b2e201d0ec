package com.garromex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.ui.WizardStep
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SETTINGS' CUSTOMIZE opens the customize wizard on the invented demo game; NEXT steps it on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-xhdpi")
class CustomizeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsOpensTheWizardWhichStepsOnAndLendsTheDemoGameOnlyWhileShown() {
        FontSource.current = AndroidFonts(app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        tap(settings.get()) { label(it) == "CUSTOMIZE" }
        val intent = shadowOf(settings.get()).nextStartedActivity
        assertEquals(CustomizeActivity::class.java.name, intent.component?.className)
        settings.destroyAndSettle()
        val before = activeGame
        val controller = Robolectric.buildActivity(CustomizeActivity::class.java, intent).setup()
        val steps = WizardStep.entries.size
        val shown = nodes(controller.get()).map(::label)
        assertTrue(shown.toString(), "1 / $steps" in shown)
        assertEquals(GameKind.ESSENTIALS, activeGame)
        tap(controller.get()) { label(it) == "NEXT" }
        assertTrue("2 / $steps" in nodes(controller.get()).map(::label))
        controller.pause()
        assertNotEquals(GameKind.ESSENTIALS, before)
        assertEquals(before, activeGame)
        controller.stop().destroyAndSettle()
    }

    private fun label(n: SemanticsNode): String =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("") ?: ""

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(activity: android.app.Activity): List<SemanticsNode> {
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        val roots = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        roots.forEach { it.measureAndLayoutForTest() }
        return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun tap(activity: android.app.Activity, which: (SemanticsNode) -> Boolean) {
        var n: SemanticsNode? = nodes(activity).first(which)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }
}
