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
import com.garromex.app.companion.ui.theme.FontSource
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatesBrowserTest {
    private lateinit var activity: SettingsActivity

    @OptIn(ExperimentalComposeUiApi::class)
    private fun texts(): List<SemanticsNode> {
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        val roots = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        roots.forEach { it.measureAndLayoutForTest() }
        return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    private fun shown(text: String): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (texts().any { text in text(it) }) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun tap(text: String) {
        var n: SemanticsNode? = texts().first { text in text(it) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun theSaveStatesPageListsAGameWithAStateAndOpensItsSlots() {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val game = File(SaveStates.root(app), "0badf00d").apply { mkdirs() }
        File(game, "ss3").writeBytes(ByteArray(64))
        File(game, "game.txt").writeText("Quest")
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        tap("SAVE STATES")
        assertTrue(texts().map(::text).toString(), shown("Quest"))
        tap("Quest")
        assertTrue(texts().map(::text).toString(), shown("SLOT 3"))
    }
}
